/*
 * Dialog base using the local dialog theme that adapts its window to the owning activity. Every
 * setContentView overload runs setupInsetHandling, which picks a window controller by API level.
 * When the owner is a BaseActivity, it follows that activity's fullscreen and custom-size
 * settings; without such an owner, the fullscreen flag decides. Below API 30, show also copies the
 * owner's system UI visibility before showing. The fullscreen flag is read only in these two
 * methods, so set it before setContentView and show.
 */
package app.model.tse;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.pepperm.cashbox.demo.R;

import java.util.WeakHashMap;

import app.dispatch2.MultiListener;
import app.dispatch3.SettingsDispatcher;
import v0.g1_2;
import v0.h1_2;
import v0.i1_2;
import v0.k1_2;

public class FullscreenDialog extends k.c0_2 {
    private boolean fullscreen = false;

    public FullscreenDialog(Context context) {
        super(context, R.style.Local_Theme_Dialog);
    }

    public Activity getOwnerActivity2() {
        return BaseActivity.findActivity(getContext());
    }

    /**
     * Landscape when the reported size is wider than tall: 1280 by 800 gives true, and equal sides
     * give false.
     */
    public boolean isScreenLandscape() {
        Point point = new Point();
        l0.d_2.b(getContext()).getSize(point);
        return point.y < point.x;
    }

    @Override
    public void setContentView(int view) {
        super.setContentView(view);
        setupInsetHandling();
    }

    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
    }

    /**
     * Needs both the window and the content view; without either it does nothing.
     */
    public void setupInsetHandling() {
        Window window = this.getWindow();
        View contentView = this.findViewById(android.R.id.content);

        if (window != null && contentView != null) {
            MultiListener multiListener = new MultiListener(contentView);
            p2.l controller;
            // The controller class is chosen by API level: 35 and up, 30 and up, 26 and up, or
            // older.
            if (Build.VERSION.SDK_INT >= 35) {
                controller = new k1_2(window, multiListener);
            } else if (Build.VERSION.SDK_INT >= 30) {
                controller = new i1_2(window, multiListener);
            } else if (Build.VERSION.SDK_INT >= 26) {
                controller = new h1_2(window, multiListener);
            } else {
                controller = new g1_2(window, multiListener);
            }

            Activity ownerActivity = this.getOwnerActivity2();
            if (ownerActivity instanceof BaseActivity) {
                BaseActivity ownerBaseActivity = (BaseActivity) ownerActivity;
                if (ownerBaseActivity.isFullscreenLayout()) {
                    controller.l0();
                    controller.K();
                }

                Window ownerActivityWindow = ownerActivity.getWindow();
                // Copies gravity, width and height from the owner's window so the dialog takes the
                // custom-sized owner's placement and size.
                if (ownerActivityWindow != null && ownerBaseActivity.isCustomSizeDialog()) {
                    WindowManager.LayoutParams dialogLayout = window.getAttributes();
                    WindowManager.LayoutParams activityLayout = ownerActivityWindow.getAttributes();
                    dialogLayout.gravity = activityLayout.gravity;
                    dialogLayout.width = activityLayout.width;
                    dialogLayout.height = activityLayout.height;
                    window.setAttributes(dialogLayout);
                }
            } else if (this.fullscreen) {
                // Reached only when the owner is not a BaseActivity, including when no activity is
                // found.
                controller.K();
            }

            SettingsDispatcher settings = new SettingsDispatcher(13);
            WeakHashMap weakHashMap = v0.j0_2.a;
            v0.c0_2.h(contentView, settings);
        }

    }

    @Override
    public void show() {
        // From API 30 no extra setup runs here, and the dialog is shown directly.
        if (Build.VERSION.SDK_INT >= 30) {
            super.show();
        } else {
            Window window = this.getWindow();
            if (window != null) {
                // Flag 8 is set on the dialog window only while super.show runs, and is cleared
                // right after.
                window.setFlags(8, 8);
                Activity ownerActivity = this.getOwnerActivity2();
                if (ownerActivity != null && ownerActivity.getWindow() != null) {
                    Window ownerActivityWindow = ownerActivity.getWindow();
                    if (ownerActivityWindow != null) {
                        // Mirrors the owner's decor system UI visibility onto the dialog before it
                        // appears.
                        window.getDecorView().setSystemUiVisibility(ownerActivity.getWindow().getDecorView().getSystemUiVisibility());
                        if (ownerActivity instanceof BaseActivity && ((BaseActivity) ownerActivity).isCustomSizeDialog()) {
                            WindowManager.LayoutParams dialogLayoutParams = window.getAttributes();
                            WindowManager.LayoutParams ownerActivityLayoutParams = ownerActivityWindow.getAttributes();
                            dialogLayoutParams.gravity = ownerActivityLayoutParams.gravity;
                            dialogLayoutParams.width = ownerActivityLayoutParams.width;
                            dialogLayoutParams.height = ownerActivityLayoutParams.height;
                            window.setAttributes(dialogLayoutParams);
                        }
                    }
                } else if (this.fullscreen) {
                    // Reached only when no owner window is found; the fullscreen flag then applies
                    // a fixed visibility value.
                    window.getDecorView().setSystemUiVisibility(4102);
                }

                super.show();
                window.clearFlags(8);
            }
        }

    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        setupInsetHandling();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
        super.setContentView(view, layoutParams);
        setupInsetHandling();
    }
}
