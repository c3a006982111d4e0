package youngsetting;

import app.ui.settings.ModuleSettingFragment;

/**
 * Settings page of the young module: the same toggles as the default module's page, on a
 * YoungModuleSetting.
 */
public class YoungSettingFragment extends ModuleSettingFragment {
}
