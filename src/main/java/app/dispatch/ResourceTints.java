/*
 * Gathers three unrelated jobs that share six untyped fields, each constructor fixing what those
 * fields hold. The six-argument constructor prepares handleResponse, which answers a client
 * request once, checks the discovered client's white-label and target apps, and posts the result
 * to a handler. The receipt-id constructor loads a receipt with its external order data and
 * confirmation so resolveTarget, refreshTarget, getStatus and matchesCurrent can work out the
 * order's target time and status, with e and f as local overrides. The no-argument constructor
 * fills drawable-id arrays for getTintList, beside static helpers for tint lists, a star rating
 * drawable and colour filters. Methods work only on instances from the constructor that fills the
 * fields they cast.
 */
package app.dispatch;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;

import com.brideto.cashbox.model.devices.printer.MultiPurposeCallback;
import com.pepperm.cashbox.demo.R;

import app.collections.HandlerLookup;
import app.externalorder.ExternalOrderData;
import app.externalorder.OrderProvider;
import app.externalorder.OrderStatus;
import androidx.core.graphics.ColorUtils;
import app.helper.DbUtility;
import app.log2.DelegatingLogger;
import logging.LogRecord2;
import app.payment.AppIdentifier;
import app.payment.CallbackTarget;
import app.payment.ClientOptions;
import app.payment.ResultException;
import app.payment.TargetApp;
import app.receipt.Receipt;
import app.receipt.ReceiptConfirmation;
import app.report.CommonHelper;
import app.report2.AppCompatDrawableManager;
import app.report2.ResourceManagerInternal;
import app.report2.ThemeUtils;
import app.session.ClientDescriptor;
import app.settings3.SettingKey;
import time.DateTime;
import time.DateTimeValue;
import app.ui.helpers.AppUtils;

import support.types.BooleanHolder;
import support.types.ObjectUtils;

import payment.driver.SoftpayClientFactory;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class ResourceTints {
    /**
     * Per constructor, a to d hold: flag, client factory, white-label string and supported
     * TargetApp set; or Receipt, ExternalOrderData, ReceiptConfirmation and order provider; or
     * drawable-id arrays.
     */
    public final Object a;
    public final Object b;
    public final Object c;
    public final Object d;
    /**
     * e and f hold the handler lookup and callback, the status and target-time overrides that
     * refreshTarget writes, or two more drawable-id arrays.
     */
    public Serializable e;
    public Object f;

    public ResourceTints(BooleanHolder booleanHolder, SoftpayClientFactory softpayClientFactory, String str, Set set, HandlerLookup handlerLookup, MultiPurposeCallback multiPurposeCallback) {
        this.a = booleanHolder;
        this.b = softpayClientFactory;
        this.c = str;
        this.d = set;
        this.e = handlerLookup;
        this.f = multiPurposeCallback;
    }

    /**
     * Linear scan; an empty array, such as the one the no-argument constructor puts in c, gives
     * false.
     */
    public static boolean arrayContains(int[] iArr, int i) {
        for (int i2 : iArr) {
            if (i2 == i) {
                return true;
            }
        }
        return false;
    }

    public ResourceTints(long j) {
        // Overrides start empty so getStatus and resolveTarget read the confirmation until
        // refreshTarget sets them.
        this.e = null;
        this.f = null;
        Receipt byId = Receipt.getById(j);
        this.a = byId;
        // For receipt id -1 there is no external data, the confirmation comes from CACHE under key
        // -1 and the provider is built from null; matchesCurrent always returns false for such an
        // instance.
        if (byId.receiptId == -1) {
            this.b = null;
            this.c = (ReceiptConfirmation) ReceiptConfirmation.CACHE.get(-1L);
            this.d = OrderProvider.createProvider(null);
            return;
        }
        // Otherwise external order data is parsed from the receipt's context data and the provider
        // is built from it.
        ExternalOrderData externalOrderData = (ExternalOrderData) ExternalOrderData.fromContextData(((Receipt) this.a).getContextData());
        this.b = externalOrderData;
        this.c = ((Receipt) this.a).getCacheEntry();
        this.d = OrderProvider.createProvider(externalOrderData);
    }

    /**
     * States run disabled, pressed, focused, default; ColorStateList takes the first matching set,
     * so the empty set must stay last as the fallback. Pressed and focused composite the highlight
     * over the base, which for the borderless button is 0.
     */
    public static ColorStateList createButtonColorStateList(Context context, int i) {
        int c = ThemeUtils.getThemeAttrColor(context, R.attr.colorControlHighlight);
        return new ColorStateList(new int[][]{ThemeUtils.DISABLED_STATE_SET, ThemeUtils.PRESSED_STATE_SET, ThemeUtils.FOCUSED_STATE_SET, ThemeUtils.EMPTY_STATE_SET}, new int[]{ThemeUtils.getDisabledThemeAttrColor(context, R.attr.colorButtonNormal), ColorUtils.compositeColors(c, i), ColorUtils.compositeColors(c, i), i});
    }

    public static LayerDrawable createLayerDrawable(ResourceManagerInternal resourceManager, Context context, int i) {
        BitmapDrawable bitmapDrawable;
        BitmapDrawable bitmapDrawable3;
        // One dimension resource gives the square edge in pixels for every star layer.
        int dimensionPixelSize = context.getResources().getDimensionPixelSize(i);
        Drawable c = resourceManager.getDrawable(context, R.drawable.abc_star_black_48dp);
        Drawable c2 = resourceManager.getDrawable(context, R.drawable.abc_star_half_black_48dp);
        BitmapDrawable bitmapDrawable4 = c instanceof BitmapDrawable ? (BitmapDrawable) c : null;
        // The full-star bitmap is reused only if it is a BitmapDrawable of exactly that size;
        // otherwise the drawable is drawn into a new square ARGB_8888 bitmap, so a 48dp star with
        // a 36 px dimension is redrawn at 36 by 36.
        if (bitmapDrawable4 == null || bitmapDrawable4.getIntrinsicWidth() != dimensionPixelSize || bitmapDrawable4.getIntrinsicHeight() != dimensionPixelSize) {
            Bitmap createBitmap = Bitmap.createBitmap(dimensionPixelSize, dimensionPixelSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(createBitmap);
            c.setBounds(0, 0, dimensionPixelSize, dimensionPixelSize);
            c.draw(canvas);
            // Background and progress layers get separate BitmapDrawable objects over one bitmap,
            // so the tiling set below affects only the progress layer.
            BitmapDrawable bitmapDrawable5 = new BitmapDrawable(createBitmap);
            bitmapDrawable = new BitmapDrawable(createBitmap);
            bitmapDrawable4 = bitmapDrawable5;
        } else {
            // In the reuse case the background layer is the resource manager's drawable and the
            // progress layer a new wrapper around its bitmap.
            bitmapDrawable = new BitmapDrawable(bitmapDrawable4.getBitmap());
        }
        // Repeating on X tiles the star horizontally across the bar's width.
        bitmapDrawable.setTileModeX(Shader.TileMode.REPEAT);
        BitmapDrawable bitmapDrawable2 = c2 instanceof BitmapDrawable ? (BitmapDrawable) c2 : null;
        // The half star is sized the same way but is not tiled.
        if (bitmapDrawable2 == null || bitmapDrawable2.getIntrinsicWidth() != dimensionPixelSize || bitmapDrawable2.getIntrinsicHeight() != dimensionPixelSize) {
            Bitmap createBitmap2 = Bitmap.createBitmap(dimensionPixelSize, dimensionPixelSize, Bitmap.Config.ARGB_8888);
            Canvas canvas2 = new Canvas(createBitmap2);
            c2.setBounds(0, 0, dimensionPixelSize, dimensionPixelSize);
            c2.draw(canvas2);
            bitmapDrawable3 = new BitmapDrawable(createBitmap2);
        } else {
            bitmapDrawable3 = bitmapDrawable2;
        }
        // Layer order and ids follow the ProgressBar convention: full star as background, half
        // star as secondaryProgress, tiled star as progress.
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{bitmapDrawable4, bitmapDrawable3, bitmapDrawable});
        layerDrawable.setId(0, android.R.id.background);
        layerDrawable.setId(1, android.R.id.secondaryProgress);
        layerDrawable.setId(2, android.R.id.progress);
        return layerDrawable;
    }

    /**
     * Without a target nothing changes. A positive shift always applies; zero or a negative one
     * only when the shifted time is still after now, so i = -5 is ignored once target minus 5 has
     * passed. Only an UNCONFIRMED status is overridden to CONFIRMED.
     */
    public void refreshTarget(int i) {
        DateTime resolveTarget = resolveTarget();
        if (resolveTarget == null) {
            return;
        }
        DateTimeValue u = resolveTarget.plus(i);
        if (i > 0 || u.compareTo(new DateTime()) > 0) {
            // The shifted time is stored in f, which resolveTarget reads before anything else.
            this.f = resolveTarget.plus(i);
            if (getStatus() == OrderStatus.UNCONFIRMED) {
                this.e = OrderStatus.CONFIRMED;
            }
        }
    }

    /**
     * Order of sources: the f override, then null for confirmation id -1, then confirmedDate if
     * confirmed, then now plus the configured delivery time for orderType 2 or pickup time
     * otherwise if overdue, and finally requestedDate.
     */
    public DateTime resolveTarget() {
        DateTime dateTime = (DateTime) this.f;
        if (dateTime == null) {
            ReceiptConfirmation receiptConfirmation = (ReceiptConfirmation) this.c;
            if (receiptConfirmation.id == -1) {
                return null;
            }
            if (receiptConfirmation.isConfirmed()) {
                return receiptConfirmation.confirmedDate;
            }
            if (receiptConfirmation.isOverdue()) {
                int k = ((ExternalOrderData) this.b).orderType == 2 ? SettingKey.SERVICE_SYNC_EXTERNAL_ORDERS_DELIVERY_TIME.getIntValue() : SettingKey.SERVICE_SYNC_EXTERNAL_ORDERS_PICKUP_TIME.getIntValue();
                return new DateTime().plus(k);
            }
            dateTime = receiptConfirmation.requestedDate;
        }
        return dateTime;
    }

    /**
     * The e override wins; otherwise the confirmation's status is used, and requireNonNull throws
     * a NullPointerException when the confirmation or its status is null.
     */
    public OrderStatus getStatus() {
        Serializable serializable = this.e;
        ReceiptConfirmation receiptConfirmation = (ReceiptConfirmation) this.c;
        Objects.requireNonNull(receiptConfirmation);
        if (serializable == null) {
            serializable = receiptConfirmation.status;
            Objects.requireNonNull(serializable, "supplier.get()");
        }
        return (OrderStatus) serializable;
    }

    /**
     * mutate keeps the filter from reaching other drawables that share constant state; a null mode
     * falls back to DEFAULT_MODE, and the lookup is serialized with other code that locks the
     * AppCompatDrawableManager class.
     */
    public static void setPorterDuffColorFilter(Drawable drawable, int i, PorterDuff.Mode mode) {
        Drawable mutate = drawable.mutate();
        if (mode == null) {
            mode = AppCompatDrawableManager.DEFAULT_MODE;
        }
        PorterDuffColorFilter e;
        synchronized (AppCompatDrawableManager.class) {
            e = ResourceManagerInternal.getPorterDuffColorFilter(i, mode);
        }
        mutate.setColorFilter(e);
    }

    /**
     * Fixed drawable ids are tested first, then the b, e and f arrays in that order, so an id
     * listed twice takes the first match; unknown ids return null.
     */
    public ColorStateList getTintList(Context context, int i) {
        if (i == R.drawable.abc_edit_text_material) {
            return AppUtils.getColorStateListCompat(context, R.color.abc_tint_edittext);
        }
        if (i == R.drawable.abc_switch_track_mtrl_alpha) {
            return AppUtils.getColorStateListCompat(context, R.color.abc_tint_switch_track);
        }
        if (i == R.drawable.abc_switch_thumb_material) {
            // Three states: disabled, checked, default. A stateful theme list for
            // colorSwitchThumbNormal supplies the disabled and default colours; otherwise the
            // disabled theme colour and the plain attribute colour are used. Checked is
            // colorControlActivated either way.
            int[][] iArr = new int[3][];
            int[] iArr2 = new int[3];
            ColorStateList d = ThemeUtils.getThemeAttrColorStateList(context, R.attr.colorSwitchThumbNormal);
            if (d != null && d.isStateful()) {
                int[] iArr3 = ThemeUtils.DISABLED_STATE_SET;
                iArr[0] = iArr3;
                // 0 is the fallback colour when the list has no entry for the disabled state.
                iArr2[0] = d.getColorForState(iArr3, 0);
                iArr[1] = ThemeUtils.CHECKED_STATE_SET;
                iArr2[1] = ThemeUtils.getThemeAttrColor(context, R.attr.colorControlActivated);
                iArr[2] = ThemeUtils.EMPTY_STATE_SET;
                iArr2[2] = d.getDefaultColor();
            } else {
                int[] iArr4 = ThemeUtils.DISABLED_STATE_SET;
                iArr[0] = iArr4;
                iArr2[0] = ThemeUtils.getDisabledThemeAttrColor(context, R.attr.colorSwitchThumbNormal);
                iArr[1] = ThemeUtils.CHECKED_STATE_SET;
                iArr2[1] = ThemeUtils.getThemeAttrColor(context, R.attr.colorControlActivated);
                iArr[2] = ThemeUtils.EMPTY_STATE_SET;
                iArr2[2] = ThemeUtils.getThemeAttrColor(context, R.attr.colorSwitchThumbNormal);
            }
            return new ColorStateList(iArr, iArr2);
        } else if (i == R.drawable.abc_btn_default_mtrl_shape) {
            return createButtonColorStateList(context, ThemeUtils.getThemeAttrColor(context, R.attr.colorButtonNormal));
        } else {
            if (i == R.drawable.abc_btn_borderless_material) {
                return createButtonColorStateList(context, 0);
            }
            if (i == R.drawable.abc_btn_colored_material) {
                return createButtonColorStateList(context, ThemeUtils.getThemeAttrColor(context, R.attr.colorAccent));
            }
            if (i == R.drawable.abc_spinner_mtrl_am_alpha || i == R.drawable.abc_spinner_textfield_background_material) {
                return AppUtils.getColorStateListCompat(context, R.color.abc_tint_spinner);
            }
            if (arrayContains((int[]) this.b, i)) {
                return ThemeUtils.getThemeAttrColorStateList(context, R.attr.colorControlNormal);
            }
            if (arrayContains((int[]) this.e, i)) {
                return AppUtils.getColorStateListCompat(context, R.color.abc_tint_default);
            }
            if (arrayContains((int[]) this.f, i)) {
                return AppUtils.getColorStateListCompat(context, R.color.abc_tint_btn_checkable);
            }
            if (i == R.drawable.abc_seekbar_thumb_material) {
                return AppUtils.getColorStateListCompat(context, R.color.abc_tint_seek_thumb);
            }
            return null;
        }
    }

    /**
     * The flag is tested and set under a lock on ByteList.instance, so of concurrent calls only
     * one passes; any later call throws before the try below and reaches the caller.
     */
    public void handleResponse(ClientOptions clientOptions) {
        CallbackTarget callResult;
        ByteList clientRegistry = ByteList.instance;
        BooleanHolder booleanHolder = (BooleanHolder) this.a;
        SoftpayClientFactory softpayClientFactory = (SoftpayClientFactory) this.b;
        synchronized (clientRegistry) {
            if (booleanHolder.value) {
                String str = "already responded: " + softpayClientFactory + " - " + clientOptions;
                new ActionResult(null, null, 310, Integer.valueOf(126), 80, null, str, null, 3471).throwJob();
                throw null;
            }
            booleanHolder.value = true;
        }
        String str2 = (String) this.c;
        Set set = (Set) this.d;
        try {
            PaymentClient client = clientRegistry.obtainClient(clientOptions, true);
            ClientDescriptor descriptor = new ClientDescriptor(client.config.config);
            List targetApps = descriptor.targetApps;
            AppIdentifier target = descriptor.target;
            String whiteLabel = descriptor.whiteLabel;
            boolean sameWhiteLabel = ObjectUtils.areEqual(whiteLabel, str2);
            String reason;
            if (!sameWhiteLabel) {
                reason = "with different white-label (" + whiteLabel + " != " + str2 + ")";
            } else {
                reason = null;
            }
            // a target app that is ANY or matches a supported app leaves the reason empty
            matched:
            if (reason == null && targetApps != null) {
                for (TargetApp targetApp : (List<TargetApp>) targetApps) {
                    if (targetApp.app == AppIdentifier.ANY) {
                        break matched;
                    }
                    // A supported app of ANY matches every target app.
                    for (TargetApp supportedApp : (Set<TargetApp>) set) {
                        AppIdentifier app = supportedApp.app;
                        if (app != AppIdentifier.ANY && targetApp.app != app) {
                            continue;
                        }
                        break matched;
                    }
                }
                // Reached only without a match: two unmatched target apps give "target apps (2)
                // not", one gives "target app not", an empty list gives the "none can ever be"
                // text.
                int size = targetApps.size();
                if (size != 0) {
                    if (size != 1) {
                        reason = "target apps (" + size + ") not";
                    } else {
                        reason = "target app not";
                    }
                } else {
                    reason = "has empty list of target apps, none can ever be";
                }
            }
            // The single target is checked only when no reason was found yet; one that is not ANY
            // and missing from DbUtility.indexByApp(set) gives "target not".
            String message = reason == null && target != AppIdentifier.ANY && !DbUtility.indexByApp(set).containsKey(target) ? "target not" : reason;
            DelegatingLogger logger = client.getLogger();
            // Any reason is only logged at level 6; it does not stop the response, only a
            // white-label mismatch does.
            if (logger != null && message != null && logger.delegate.isEnabled(6)) {
                // The reason fills the first %s, e.g. "Client target apps (2) not discovered,
                // potentially illegal integrator: ..."; "potentially" appears when the white-label
                // matches.
                String format = "Client %s discovered," + (!sameWhiteLabel ? " " : " potentially ")
                        + "illegal integrator: (%s, %s) != %s -> %s: %s";
                Object[] args = {message, target, targetApps, set, descriptor, client};
                LogRecord2 record = logger.delegate.createRecord(format, args);
                if (record != null) {
                    logger.endSpan(logger.delegate.currentContext(), 6, record);
                } else if (record != null) {
                    logger.logObject(6, record, logger.delegate.currentContext());
                }
            }
            // A white-label mismatch throws inside the try, and the catches below turn it into a
            // failing result.
            if (!sameWhiteLabel) {
                new ActionResult(null, null, 120, Integer.valueOf(15), 0, null, descriptor + " != " + str2, null, 3535).throwJob();
                throw null;
            }
            callResult = DbUtility.castOrNull(PaymentClient.class, client, null);
        } catch (ResultException e) {
            callResult = DbUtility.castOrNull(PaymentClient.class, null, e.detail);
        } catch (Throwable th) {
            callResult = DbUtility.castOrNull(PaymentClient.class, null, CommonHelper.toResult(th, null, null));
        }
        HandlerLookup handlerLookup = (HandlerLookup) this.e;
        MultiPurposeCallback multiPurposeCallback = (MultiPurposeCallback) this.f;
        // Success and failure alike are posted as a PrintJob with the callback on the handler that
        // handlerLookup returns for the result's value.
        DispatchContext.submitTask((Handler) handlerLookup.lookup(callResult.value), 5, null, 0, new PrintJob(callResult, multiPurposeCallback, 1), 2);
    }

    /**
     * Receipts with id -1 never match; otherwise the confirmation id must equal the receipt id or
     * its reference receipt id.
     */
    public boolean matchesCurrent() {
        if (((Receipt) this.a).receiptId == -1) {
            return false;
        }
        long j = ((ReceiptConfirmation) this.c).id;
        return j == ((Receipt) this.a).receiptId || j == ((Receipt) this.a).referenceReceiptId;
    }

    /**
     * Six arrays of drawable ids, c left empty; getTintList reads only b, e and f.
     */
    public ResourceTints() {
        this.a = new int[]{R.drawable.abc_textfield_search_default_mtrl_alpha, R.drawable.abc_textfield_default_mtrl_alpha, R.drawable.abc_ab_share_pack_mtrl_alpha};
        this.b = new int[]{R.drawable.abc_ic_commit_search_api_mtrl_alpha, R.drawable.abc_seekbar_tick_mark_material, R.drawable.abc_ic_menu_share_mtrl_alpha, R.drawable.abc_ic_menu_copy_mtrl_am_alpha, R.drawable.abc_ic_menu_cut_mtrl_alpha, R.drawable.abc_ic_menu_selectall_mtrl_alpha, R.drawable.abc_ic_menu_paste_mtrl_am_alpha};
        this.c = new int[]{};
        this.d = new int[]{R.drawable.abc_popup_background_mtrl_mult, R.drawable.abc_cab_background_internal_bg, R.drawable.abc_menu_hardkey_panel_mtrl_mult};
        this.e = new int[]{R.drawable.abc_tab_indicator_material, R.drawable.abc_textfield_search_material};
        this.f = new int[]{R.drawable.abc_btn_check_material, R.drawable.abc_btn_radio_material, R.drawable.abc_btn_check_material_anim, R.drawable.abc_btn_radio_material_anim};
    }
}
