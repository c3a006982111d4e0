/*
 * Asks for a playlist name and creates the playlist on confirm. validateAndSubmit checks the
 * length: an empty or too long name shows a message in the status text and leaves the dialog open.
 * A valid name is saved through the playlist DAO and the result is reported to the activity; the
 * listener is told only on success, and the dialog closes either way.
 */
package app.player.options;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jallevia.app.x.R;
import com.jallevia.app.x.base.BaseActivity;
import com.jallevia.app.x.item.library.Playlist;
import com.jallevia.app.x.theme.XTheme;

import app.db.DatabaseManager;
import app.db.PlaylistDao;
import app.theme.ThemeManager;

public class PlaylistCreateFragment extends BaseFragment2 {

    private ImageButton cancelButton;
    private ImageButton confirmButton;
    private EditText input;
    private TextView statusText;

    private PlaylistCreatedListener listener;

    /**
     * Both dates get the same timestamp, so a new playlist counts as modified when it is added.
     * Returns false without a DAO, and otherwise whatever save returns.
     */
    private boolean createPlaylist(String name) {
        PlaylistDao dao = DatabaseManager.getInstance().getPlaylistDao();
        if (dao != null) {
            Playlist newOne = new Playlist();
            newOne.setName(name);
            long currentTime = System.currentTimeMillis();
            newOne.setDateAdded(currentTime);
            newOne.setDateModified(currentTime);
            return dao.save(newOne);
        }
        return false;
    }

    private void validateAndSubmit(String name) {
        int nameState = checkNameLength(name);
        switch (nameState) {
            case 1:
                statusText.setText(getString(R.string.z0));
                statusText.setTextSize(14.0F);
                break;
            case 2:
                // The limit shown in the message is the same 50 that checkNameLength uses, so both
                // must change together.
                statusText.setText(String.format(getString(R.string.A0), 50));
                statusText.setTextSize(14.0F);
                break;
            case 10:  // Check ok
                boolean isSuccess = createPlaylist(name);
                if (isSuccess) {
                    if (getActivity() instanceof BaseActivity)
                        ((BaseActivity) getActivity()).showMessage(String.format(getString(R.string.r0), name));
                    if (listener != null) {
                        listener.onPlaylistCreated();
                    }
                } else {
                    if (getActivity() instanceof BaseActivity)
                        ((BaseActivity) getActivity()).showMessage(getString(R.string.q0));
                }
                // Reached after both outcomes, so a failed save also closes the dialog.
                dismissAllowingStateLoss();
                break;
        }
    }

    /**
     * Codes are 1 for null or empty, 2 for over 50 characters and 10 for valid; a 51-character
     * name gives 2. Length is counted without trimming, so a name of three spaces passes.
     */
    private int checkNameLength(String name) {
        if (name == null || name.length() < 1) return 1;
        if (name.length() > 50) return 2;
        return 10;
    }

    @Override
    public int getLayoutId() {
        return R.layout.l;
    }

    @Override
    protected void initViews() {
        statusText = findViewById(R.id.B2);
        input = findViewById(R.id.t);
        cancelButton = findViewById(R.id.G);
        confirmButton = findViewById(R.id.K);
    }

    @Override
    protected void applyTheme(XTheme theme) {
        super.applyTheme(theme);
        if (theme == null) return;
        ThemeManager.getInstance().tintIcons(cancelButton, confirmButton);
        ThemeManager.getInstance().setTextColor(theme.getPrimaryTextColor(), statusText);
        ThemeManager.getInstance().setTextColors(theme.getTextUsedWithPrimaryColor(), theme.getSecondaryBackgroundColor(), input);
        ThemeManager.getInstance().tintPrimaryBackground(input);
    }

    /**
     * Optional; with no listener, a created playlist is only announced through the activity's
     * message.
     */
    public void setListener(PlaylistCreatedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void setupViews() {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                validateAndSubmit(input.getText().toString());
            }
        });
    }
}
