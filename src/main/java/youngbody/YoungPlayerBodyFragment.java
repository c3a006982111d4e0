package youngbody;

import com.jallevia.app.x.screen.main.fragment.body.DefaultPlayerBodyFragment;

/**
 * Body of the young module (id 200): the current song's cover. Its setting is a
 * YoungModuleSetting, which keeps the default options 1 (art) and 2 (visible).
 */
public class YoungPlayerBodyFragment extends DefaultPlayerBodyFragment {

    @Override
    public int getModuleId() {
        return 200;
    }
}
