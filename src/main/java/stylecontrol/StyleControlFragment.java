package stylecontrol;

import com.jallevia.app.x.screen.main.fragment.control.DefaultPlayerControlFragment;

/**
 * Control of the style module (id 100): the default controls, shown with the style module's font
 * and its cover body.
 */
public class StyleControlFragment extends DefaultPlayerControlFragment {

    @Override
    public int getModuleId() {
        return 100;
    }
}
