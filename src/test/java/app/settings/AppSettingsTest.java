/*
 * Checks that AppSettings values survive a reload of the app, and how FolderItem works out the
 * selection of a folder tree.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.jallevia.app.x.item.extra.FolderItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import testsupport.TestLibrary;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {
    @Test
    public void settingsComeBackAfterARestart() {
        Application app = TestLibrary.freshApp();
        AppSettings settings = AppSettings.getInstance();
        settings.setRepeatMode(2);
        settings.setSortOrder(5);
        settings.getPlayerEffects().setBassBoostLevel(40);
        FolderItem folder = new FolderItem();
        folder.setPath("/music");
        settings.getStorageScanner().setFolders(Collections.singletonList(folder));
        // saveSync writes the values before freshApp rebuilds the singleton, which then reads them
        // back.
        settings.saveSync(app);

        TestLibrary.freshApp();
        AppSettings loaded = AppSettings.getInstance();
        assertEquals(2, loaded.getRepeatMode());
        assertEquals(5, loaded.getSortOrder());
        assertEquals(40, loaded.getPlayerEffects().getBassBoostLevel());
        assertEquals("/music", loaded.getStorageScanner().getFolders().get(0).getPath());
        // The presets were never set above, yet the loaded list is expected to hold 11 entries.
        assertEquals(11, loaded.getEqualizerPresets().size());
    }

    @Test
    public void aFullySelectedSubfolderStaysIncluded() {
        FolderItem parent = new FolderItem();
        parent.setPath("/music");
        FolderItem chosen = new FolderItem();
        chosen.setPath("/music/a");
        chosen.setAllSelected(true);
        FolderItem left = new FolderItem();
        left.setPath("/music/b");
        parent.setSubFolders(Arrays.asList(chosen, left));

        // updateSelection recomputes the tree from its children: the fully selected subfolder
        // stays a child, the unselected one does not, and the parent, with one child left out, is
        // not all selected.
        parent.updateSelection();

        assertTrue(parent.isChildFolder(chosen));
        assertFalse(parent.isChildFolder(left));
        assertFalse(parent.isAllSelected());
    }
}
