/*
 * Base RecyclerView row holder: the constructor calls initViews and then applyTheme with the
 * current ThemeManager theme, so subclasses find and color their views before any bind. bind
 * stores the item for getItem, and onClick forwards clicks on any view registered with this holder
 * to the optional HolderClickListener.
 */
package app.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.theme.ThemeManager;
import com.jallevia.app.x.theme.XTheme;
import model.ListItem;

public class AppViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public interface HolderClickListener {
        void onHolderClicked(View view, AppViewHolder holder);
    }

    private HolderClickListener clickListener;
    private ListItem item;


    /**
     * clickListener is assigned only after this(itemView) has run initViews; that works because
     * onClick reads the field at click time, not at registration.
     */
    public AppViewHolder(HolderClickListener clickListener, View itemView) {
        this(itemView);
        this.clickListener = clickListener;
    }

    /**
     * Subclass fields assigned in initViews must not have field initializers, because those run
     * after this constructor returns and would overwrite the looked-up views.
     */
    public AppViewHolder(View itemView) {
        super(itemView);

        initViews();
        applyTheme(ThemeManager.getInstance().getTheme());
    }

    protected void initViews() {

    }

    protected void applyTheme(XTheme theme) {

    }

    public void bind(ListItem item) {
        this.item = item;
    }

    public ListItem getItem() {
        return item;
    }

    public void onRecycle() {

    }

    /**
     * Returns null instead of throwing when itemView is null.
     */
    public View findViewById(int id) {
        return itemView != null ? itemView.findViewById(id) : null;
    }

    @Override
    public void onClick(View v) {
        if (clickListener != null) {
            clickListener.onHolderClicked(v, this);
        }
    }
}
