package app.notification;

import android.view.View;

/**
 * Kind 0 is the close button: it finishes the activity unless confirmClose(true) returns
 * true. Any other kind selects the tab in the view's Integer tag, and views without one are
 * ignored.
 */
public final class TabClickListener implements View.OnClickListener {
    public final int kind;
    public final TabbedActivity owner;

    public TabClickListener(TabbedActivity owner, int paramInt) {
        this.kind = paramInt;
        this.owner = owner;
    }

    @Override
    public void onClick(View paramView) {
        switch (kind) {
            case 0:
                break;
            default:
                Object object = paramView.getTag();
                if (object instanceof Integer) {
                    int i = ((Integer)object).intValue();
                    owner.selectTab(i);
                }
                return;
        }
        if (!owner.confirmClose(true))
            owner.finish();
    }
}
