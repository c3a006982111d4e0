package provider;

import android.content.Context;

import com.jallevia.app.x.theme.module.XThemeModule;
import com.jallevia.app.x.theme.module.classical.DefaultThemeModule;
import com.jallevia.app.x.theme.module.style.StyleThemeModule;
import com.jallevia.app.x.theme.module.young.YoungThemeModule;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes the player skins (theme modules) by their saved id: 1 default, 100 style, 200 young. An
 * unknown id gives the default module, never null.
 */
public class ThemeModuleProvider {
    private static final ThemeModuleProvider instance = new ThemeModuleProvider();

    private ThemeModuleProvider() {
    }

    public static ThemeModuleProvider getInstance() {
        return instance;
    }

    public XThemeModule getModule(Context context, int id) {
        switch (id) {
            case 100:
                return new StyleThemeModule(context);
            case 200:
                return new YoungThemeModule(context);
            default:
                return new DefaultThemeModule(context);
        }
    }

    /**
     * The modules in the order the chooser shows them.
     */
    public List<XThemeModule> getModules(Context context) {
        List<XThemeModule> modules = new ArrayList<>();
        modules.add(new DefaultThemeModule(context));
        modules.add(new StyleThemeModule(context));
        modules.add(new YoungThemeModule(context));
        return modules;
    }
}
