package callbacks;

import app.moneycount.MoneyCountActivity;

/**
 * Told when counted values change. Kind 27: the money count activity (target) shows its new total.
 */
public final class ChangeCallback implements Runnable {
    public final int kind;
    public final Object target;

    public ChangeCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 27:
                ((MoneyCountActivity) target).updateTotal();
                break;
            default:
                throw new IllegalArgumentException("unknown change callback " + kind);
        }
    }
}
