/*
 * Shows the current customer group as movable items on a background image canvas, and loads and
 * saves that arrangement as JSON. setData, setLayoutData and setZoomPercentage store new state and
 * post one task onto canvasContainer, guarded by redrawPending; redrawLayoutNow clears that flag
 * once it has rebuilt the canvas. redrawLayoutNow builds the items through parseLayout and stacks
 * any customers the layout did not place in the top-left corner. updateCanvasSize derives the
 * background and canvas sizes from the image's aspect ratio, the scroll container and zoomFactor;
 * both parsing and saving scale positions by the canvas width. handleTouch drives pressing, the
 * two-second long-press timer, dragging in edit mode, and on release either opens the item edit
 * dialog or reports a customer tap.
 */
package com.brideto.cashbox.view.pelsavio;

import app.customer.Customer;
import app.customer.CustomerGroup;
import app.pelsavio.ActionClickListener2;
import app.pelsavio.BaseOverlayView;
import app.pelsavio.ClickListener;
import app.pelsavio.CustomerGridItemView;
import app.pelsavio.CustomerImageItemView;
import app.pelsavio.PelsaVioDragListener;
import app.pelsavio.CustomerStatistics;
import app.pelsavio.CustomerStats;
import app.pelsavio.DisplayClickListener;
import app.pelsavio.DisplayRefreshRunnable;
import app.pelsavio.DisplayTask;
import app.pelsavio.DragState;
import app.pelsavio.ImageEditOverlay;
import app.pelsavio.ImagePathCallback;
import app.pelsavio.ItemDragShadowBuilder;
import app.pelsavio.PanelCheckedListener;
import app.pelsavio.PanelSeekBarListener;
import app.pelsavio.ResultCallback;
import app.pelsavio.ViewTouchListener;
import app.files2.ImageHelper;
import app.files2.Utility;
import app.imagepicker.ImagePickerBuilder;
import app.imagepicker.ImageSelectionDialog;
import androidx.fragment.app.FragmentActivity;
import logging.ExceptionLogger;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.model.tse.BaseActivity;
import app.model.tse.UIUtility;
import app.settings3.SettingKey;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.brideto.commonslib.view.ButtonAutoRepeat;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.SwitchWithLabel;
import com.pepperm.cashbox.demo.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PelsaVioDisplayView extends LinearLayout {

    public static final int DEFAULT_TAG_INDEX = 0;
    public static final int DEFAULT_FLAG = 0;
    /**
     * Holds the activity's support FragmentManager, kept as a weak reference.
     */
    public final WeakReference activityRef;
    public final ImageSelectionDialog backgroundSelectionDialog;
    public final ImageSelectionDialog itemSelectionDialog;
    /**
     * True from the moment a setter posts a redraw until redrawLayoutNow finishes, so repeated
     * setter calls in between post only one task.
     */
    public final AtomicBoolean redrawPending;
    public final ViewGroup toolbarContainer;
    public final ViewGroup scrollContainer;
    public final ImageView backgroundImageView;
    public final FrameLayout canvasContainer;
    /**
     * 100 dp converted to pixels; the fallback size for items with no usable size and the side
     * length of the stacked leftover customers.
     */
    public final int defaultItemSize;
    public final int minItemSize;
    /**
     * View-local coordinates of the last ACTION_DOWN, rotated around the item's centre when a drag
     * starts to find the grab point.
     */
    public final Point touchDownPoint;
    /**
     * Long-press runnable posted 2000 ms after ACTION_DOWN; cancel, release and a move beyond the
     * slop remove it and reset it to null.
     */
    public DisplayTask longPressTask;
    /**
     * Raw screen coordinates of the last ACTION_DOWN, -1 before the first touch; ACTION_MOVE
     * compares against them with a 6 px slop on each axis.
     */
    public float touchDownRawX;
    public float touchDownRawY;
    /**
     * Optional view whose measured height is added to the background height only, not to the
     * canvas.
     */
    public View bottomOverlayView;
    public boolean editModeEnabled;
    public Vibrator vibrator;
    /**
     * Scale applied to the canvas size; 1 means 100 %, and setZoomPercentage keeps it between 0
     * and 10.
     */
    public float zoomFactor;
    public CustomerGroup customerData;
    /**
     * Per-customer statistics keyed by customer id; lookups fall back to
     * CustomerStatistics.defaultStats for ids without an entry.
     */
    public CustomerStatistics customerImageMap;
    /**
     * Receives the customer of a tapped customer item when edit mode is off.
     */
    public ResultCallback onItemClickedListener;
    /**
     * Layout JSON waiting to be drawn; setLayoutData stores the caller's string and
     * setZoomPercentage stores a snapshot of the current canvas in edit mode.
     */
    public String pendingLayoutData;

    /**
     * The context must belong to a FragmentActivity: the picker dialogs are looked up in, or built
     * for, its support FragmentManager.
     */
    public PelsaVioDisplayView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        this.redrawPending = new AtomicBoolean(false);
        this.zoomFactor = (float) 1;
        this.editModeEnabled = false;
        // Starts with the group for id -1 and an empty statistics map until setData supplies real
        // data.
        this.customerData = CustomerGroup.getById(-1L);
        this.customerImageMap = new CustomerStatistics(new HashMap<>());
        this.onItemClickedListener = null;
        this.pendingLayoutData = null;
        this.bottomOverlayView = null;
        this.touchDownPoint = new Point();
        this.touchDownRawX = (float) -1;
        this.touchDownRawY = (float) -1;
        this.vibrator = null;
        this.longPressTask = null;
        setOrientation(LinearLayout.VERTICAL);
        // Sizes are converted from dp once here, so items keep the same physical size on any
        // screen density.
        defaultItemSize = UIUtility.dpToPxWithContext(getContext(), 100);
        minItemSize = UIUtility.dpToPxWithContext(getContext(), 50);

        // Inflates with attachToRoot set to true, so the layout becomes this view's children and
        // findViewById below can find them.
        LayoutInflater.from(context).inflate(R.layout.fragment_customer_overview_display, this, true);
        toolbarContainer = (ViewGroup) findViewById(R.id.toolbar);
        ButtonWithScaledImage imageView1 = (ButtonWithScaledImage) findViewById(R.id.layoutBackgroundBtn);
        ButtonWithScaledImage imageView2 = (ButtonWithScaledImage) findViewById(R.id.layoutCustomerEditBtn);
        ButtonWithScaledImage imageView3 = (ButtonWithScaledImage) findViewById(R.id.layoutItemAddBtn);
        scrollContainer = (ViewGroup) findViewById(R.id.layoutScrollContainer);
        backgroundImageView = (ImageView) findViewById(R.id.backgroundImageView);
        canvasContainer = (FrameLayout) findViewById(R.id.canvasContainer);

        // The integer selects the button's action: 0 for the background button, 1 for the add-item
        // button, 2 for the customer edit button, which differs from the order of the variables.
        imageView1.setOnClickListener(new DisplayClickListener(this, 0));
        imageView3.setOnClickListener(new DisplayClickListener(this, 1));
        imageView2.setOnClickListener(new DisplayClickListener(this, 2));
        // Drops from drags started in handleTouch are delivered to the canvas through this
        // listener.
        canvasContainer.setOnDragListener(new PelsaVioDragListener(this));
        // The toolbar stays hidden until setEditModeEnabled(true) shows it.
        toolbarContainer.setVisibility(View.GONE);

        Activity activity = BaseActivity.findActivity(getContext());
        // Fails fast with a NullPointerException when no activity can be found for the context;
        // the cast on the next line also requires a FragmentActivity.
        Objects.requireNonNull(activity);
        FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
        activityRef = new WeakReference<>(fragmentManager);
        // A picker already registered under this tag is reused instead of being built again.
        ImageSelectionDialog backgroundDialog = (ImageSelectionDialog)
                fragmentManager.findFragmentByTag("PelsaVioDisplayView.ImageSelectionDialog.Background");

        if(backgroundDialog == null) {
            ImagePickerBuilder builder = new ImagePickerBuilder();
            StringBuilder sb0 = new StringBuilder();
            // Two background categories, each labelled with lbl_background followed by " 1" or "
            // 2".
            builder.addCategory("backgrounds_floor", ExceptionLogger.buildString(DbUtility.appContext, R.string.lbl_background, sb0, " 1"));
            StringBuilder sb1 = new StringBuilder();
            builder.addCategory("backgrounds", ExceptionLogger.buildString(DbUtility.appContext, R.string.lbl_background, sb1, " 2"));
            builder.finishCategories();
            // Wide 180 px columns and no cropping, so background previews show the whole image.
            builder.colWidth = 180;
            builder.cropImages = false;
            backgroundDialog = builder.build();
        }

        backgroundSelectionDialog = backgroundDialog;
        // The result listener is set even on a reused dialog, so picks are routed to this view
        // instance with code 0 for backgrounds.
        backgroundSelectionDialog.resultListener = new ImagePathCallback(this, 0);

        ImageSelectionDialog itemDialog = (ImageSelectionDialog)
                fragmentManager.findFragmentByTag("PelsaVioDisplayView.ImageSelectionDialog.Item");
        // The item picker offers three categories in 100 px columns, again without cropping.
        if(itemDialog == null) {
            ImagePickerBuilder builder2 = new ImagePickerBuilder();
            builder2.addCategory("decoration", DbUtility.getString(DbUtility.appContext, R.string.lbl_decoration));
            builder2.addCategory("objects", DbUtility.getString(DbUtility.appContext, R.string.lbl_objects));
            builder2.addCategory("icons", DbUtility.getString(DbUtility.appContext, R.string.lbl_icons));
            builder2.finishCategories();
            builder2.colWidth = 100;
            builder2.cropImages = false;
            itemDialog = builder2.build();
        }

        itemSelectionDialog = itemDialog;
        // Code 1 marks picks from the item picker, while the background picker uses 0.
        itemSelectionDialog.resultListener = new ImagePathCallback(this, 1);

    }

    /**
     * Loads the image at the given path into the background view and remembers the path for
     * saving.
     */
    private void setBackgroundImage(String imagePath) {
        Bitmap backgroundImage = ImageHelper.loadImage(getContext(), imagePath, -1, -1, true);
        backgroundImageView.setImageBitmap(backgroundImage);
        // The tag carries the path so that getLayoutData can write it back as
        // background.imagePath.
        backgroundImageView.setTag(imagePath);
    }

    /**
     * Expects JSON of the form {"layout":{"background":{...},"childViews":[...]}}; a missing
     * childViews array throws JSONException. Each customer placed on the canvas is removed from
     * customerCopy, so the caller can stack only the unplaced ones.
     */
    public final void parseLayout(String jsonLayout, ArrayList<Customer> customerCopy) throws JSONException {
        BaseOverlayView itemView;
        JSONObject layoutObject = new JSONObject(jsonLayout).optJSONObject("layout");
        // Without a layout object only the default wooden floor is shown and no items are added.
        if(layoutObject == null) {
            setBackgroundImage("file:///android_asset/backgrounds_floor/FloorWood2Hor.jpg");
            updateCanvasSize();
            return;
        }

        JSONObject backgroundObject = layoutObject.optJSONObject("background");
        if(backgroundObject != null) {
            String src = backgroundObject.optString("imagePath", "file:///android_asset/backgrounds_floor/FloorWood2Hor.jpg");
            setBackgroundImage(src);
        } else {
            setBackgroundImage("file:///android_asset/backgrounds_floor/FloorWood2Hor.jpg");
        }

        // The canvas must be resized before its width is read, because every position, size and
        // text size below is scaled by that width.
        updateCanvasSize();
        ViewGroup.LayoutParams layoutParams = canvasContainer.getLayoutParams();
        int canvasWidth = layoutParams.width;
        // Clears the canvas so that parsing twice does not duplicate items.
        canvasContainer.removeAllViews();

        JSONArray childViews = layoutObject.getJSONArray("childViews");
        for(int i = 0; i < childViews.length(); ++i) {
            JSONObject childObject = childViews.getJSONObject(i);
            String type = childObject.optString("type", "");
            switch(type) {
                case "cust":
                    // Looks up the customer whose id is parsed from the customerID string, with
                    // -1L given as the parse default.
                    Customer customer = Customer.getById(Utility.parseLong(-1L, childObject.getString("customerID")));
                    // Entries resolving to customer id -1 or to a customer of another group fall
                    // through to the continue below and are skipped.
                    if(customer.customerId != -1 && customer.groupId == customerData.groupId) {
                        CustomerGridItemView customerView = new CustomerGridItemView(getContext());
                        customerView.customerContext = customer;
                        customerView.customerStats = (CustomerStats) ((HashMap) customerImageMap.statsById)
                                .getOrDefault(customer.customerId, CustomerStatistics.defaultStats);
                        // Marks this customer as placed, so redrawLayoutNow will not stack them
                        // again.
                        customerCopy.remove(customer);
                        itemView = customerView;
                        break;
                    }

                    continue;
                case "img":
                    CustomerImageItemView customerImageView = new CustomerImageItemView(getContext());
                    customerImageView.setImagePath(childObject.optString("imagePath", ""));
                    itemView = customerImageView;
                    break;
                default:
                    // Entry types other than "cust" and "img" are ignored.
                    continue;
            }

            // The key names here must match getLayoutData: "showBg" feeds setDragEnabled and
            // "showImg" feeds setBorderVisible.
            itemView.setDragEnabled(childObject.optBoolean("showBg", false));
            itemView.setBorderVisible(childObject.optBoolean("showImg", true));
            itemView.setTransparency(childObject.optInt("alpha", 0));
            // Text size is stored as a percentage of the canvas width; for example, 10 on an 800
            // px canvas gives 80.
            double textSize = childObject.optDouble("textsize", 10) * canvasWidth / 100;
            itemView.setTextSizeSp((float) textSize);
            itemView.reset();
            // Items get the touch listener in edit mode or when isVisibleInEditor is true; any
            // other item ignores touches and focus.
            if(editModeEnabled) {
                itemView.setClickable(true);
                itemView.setOnTouchListener(new ViewTouchListener(this, 0));
            } else if(itemView.isVisibleInEditor()) {
                itemView.setClickable(true);
                itemView.setOnTouchListener(new ViewTouchListener(this, 0));
            } else {
                itemView.setClickable(false);
                itemView.setFocusable(false);
            }

            // Positions and sizes are stored as percentages of the canvas width
            FrameLayout.LayoutParams itemParams = new FrameLayout.LayoutParams(0, 0);
            // Both axes are scaled by the width, so the layout keeps its shape at any zoom; for
            // example, x = 25 on an 800 px canvas gives a left margin of 200 px.
            itemParams.leftMargin = (int) (childObject.optDouble("x", 0) * canvasWidth / 100);
            itemParams.topMargin = (int) (childObject.optDouble("y", 0) * canvasWidth / 100);
            itemParams.width = (int) (childObject.optDouble("width", defaultItemSize) * canvasWidth / 100);
            itemParams.height = (int) (childObject.optDouble("height", defaultItemSize) * canvasWidth / 100);

            // A zero or negative result, for example from a canvas width of 0, is replaced by
            // defaultItemSize so the item stays visible.
            if(itemParams.width <= 0) {
                itemParams.width = defaultItemSize;
            }

            if(itemParams.height <= 0) {
                itemParams.height = defaultItemSize;
            }

            // Rotation is read as whole degrees.
            itemView.setRotation(childObject.optInt("rotation", 0));
            canvasContainer.addView(itemView, itemParams);
        }
    }

    /**
     * Rebuilds the canvas from layoutData and then stacks the group's unplaced customers; it
     * clears redrawPending when done, which lets the setters post again.
     */
    public final void redrawLayoutNow(String layoutData) {
        redrawPending.set(true);
        canvasContainer.removeAllViews();
        // Starts with every cached customer of the group; parseLayout removes the ones it places.
        ArrayList<Customer> customerCopy = customerData.getAllCached();
        boolean hasLayoutData = false;
        // Null, empty or all-whitespace data skips parsing and leads to the default background
        // below.
        if(layoutData != null) {
            int layoutDataLength = layoutData.length();
            int codePoint;
            // Only parse when the layout data contains a non-whitespace character
            for(int i = 0; i < layoutDataLength && !hasLayoutData; i += Character.charCount(codePoint)) {
                codePoint = layoutData.codePointAt(i);
                if(!Character.isWhitespace(codePoint)) {
                    try {
                        parseLayout(layoutData, customerCopy);
                        hasLayoutData = true;
                    } catch(JSONException jsonException) {
                        AppLogger.wtfException("PelsaVioDisplayView.redrawLayoutNow: Error reading JSON layout data.", jsonException);
                        TextView errorView = new TextView(getContext());
                        errorView.setText(R.string.lbl_graphicalEditor_error);
                        errorView.setTextColor(UIUtility.getColorSafe(getContext(), R.color.ppm_red_normal));
                        // -2 is WRAP_CONTENT and gravity 17 is Gravity.CENTER.
                        FrameLayout.LayoutParams errorParams = new FrameLayout.LayoutParams(-2, -2);
                        errorParams.gravity = 17;
                        canvasContainer.addView(errorView, errorParams);
                        hasLayoutData = true;
                    }
                }
            }
        }

        if(!hasLayoutData) {
            setBackgroundImage("file:///android_asset/backgrounds_floor/FloorWood2Hor.jpg");
            updateCanvasSize();
        }

        // Each leftover customer is a defaultItemSize square shifted 20 px diagonally from the
        // previous one: margins of 10, 30, 50 px and so on.
        int centerOffset = 0;
        for(Customer customer : customerCopy) {
            CustomerGridItemView customerItem = new CustomerGridItemView(getContext());
            customerItem.customerContext = customer;
            customerItem.customerStats = (CustomerStats) ((HashMap) customerImageMap.statsById)
                    .getOrDefault(customer.customerId, CustomerStatistics.defaultStats);
            // Leftover customers are always shown with a border and always get the touch listener,
            // whatever the edit mode.
            customerItem.selected = true;
            customerItem.setBorderVisible(true);
            customerItem.reset();
            customerItem.setOnTouchListener(new ViewTouchListener(this, 0));
            FrameLayout.LayoutParams gridParams = new FrameLayout.LayoutParams(defaultItemSize, defaultItemSize);
            gridParams.topMargin = centerOffset + 10;
            gridParams.leftMargin = centerOffset + 10;
            canvasContainer.addView(customerItem, gridParams);
            centerOffset += 20;
        }

        redrawPending.set(false);
    }

    /**
     * Fits the background's aspect ratio to the scroll container so it covers the container on
     * both axes, then applies zoomFactor. For example, a 1600x900 image (ratio 1.78) in a 1200x600
     * container first gets 1066x600; 1066 is narrower than 1200, so it becomes 1200x675.
     */
    public final void updateCanvasSize() {
        float aspectRatio;
        int viewWidth;
        int viewHeight;
        if(backgroundImageView.getDrawable() != null) {
            aspectRatio = (float) backgroundImageView.getDrawable().getIntrinsicWidth() /
                    backgroundImageView.getDrawable().getIntrinsicHeight();
            // Landscape or square images start from the container height; portrait images start
            // from the width and widen when they are too short.
            if(aspectRatio >= 1.0F) {
                viewHeight = scrollContainer.getMeasuredHeight();
                viewWidth = (int) ((float) viewHeight * aspectRatio);
                if(viewWidth < scrollContainer.getWidth()) {
                    viewWidth = scrollContainer.getWidth();
                    viewHeight = (int) ((float) viewWidth / aspectRatio);
                }
            } else {
                viewWidth = scrollContainer.getMeasuredWidth();
                viewHeight = (int) ((float) viewWidth / aspectRatio);
                if(viewHeight < scrollContainer.getHeight()) {
                    viewHeight = scrollContainer.getHeight();
                    viewWidth = (int) ((float) viewHeight * aspectRatio);
                }
            }
        } else {
            // Without a drawable the canvas simply takes the container's measured size.
            viewWidth = scrollContainer.getMeasuredWidth();
            viewHeight = scrollContainer.getMeasuredHeight();
        }

        int bottomHeight = 0;
        if(bottomOverlayView != null) {
            bottomHeight = bottomOverlayView.getMeasuredHeight();
        }

        int backgroundWidth;
        int backgroundHeight;
        int canvasWidth;
        int canvasHeight;
        // At zoom 1 or below the background keeps the full view size while only the canvas
        // shrinks; for example, zoom 0.5 on 1200x675 gives a 600x337 canvas. Above 1 both scale
        // together.
        if(zoomFactor <= 1.0F) {
            backgroundWidth = viewWidth;
            backgroundHeight = bottomHeight + viewHeight;
            canvasWidth = (int) ((float) viewWidth * zoomFactor);
            canvasHeight = (int) ((float) viewHeight * zoomFactor);
        } else {
            backgroundWidth = (int) ((float) viewWidth * zoomFactor);
            backgroundHeight = bottomHeight + (int) ((float) viewHeight * zoomFactor);
            canvasWidth = (int) ((float) viewWidth * zoomFactor);
            canvasHeight = (int) ((float) viewHeight * zoomFactor);
        }

        // Changed sizes are applied through setLayoutParams, which makes the views lay out again.
        ViewGroup.LayoutParams backgroundParams = backgroundImageView.getLayoutParams();
        backgroundParams.width = backgroundWidth;
        backgroundParams.height = backgroundHeight;
        backgroundImageView.setLayoutParams(backgroundParams);
        ViewGroup.LayoutParams canvasParams = canvasContainer.getLayoutParams();
        canvasParams.width = canvasWidth;
        canvasParams.height = canvasHeight;
        canvasContainer.setLayoutParams(canvasParams);
    }

    /**
     * Replaces the customer group and statistics; compareAndSet posts a refresh only when none is
     * pending, so several quick calls result in one post.
     */
    public final void setData(CustomerGroup customers, CustomerStatistics summaries) {
        customerData = customers;
        customerImageMap = summaries;
        if(redrawPending.compareAndSet(false, true)) {
            canvasContainer.post(new DisplayRefreshRunnable(this, 0));
        }
    }

    /**
     * The inverse of parseLayout: it writes the background path and each BaseOverlayView child,
     * with positions, sizes and text size as percentages of the canvas's current width. It returns
     * an empty string if building the JSON fails.
     */
    public String getLayoutData() {
        try {
            JSONObject rootObject = new JSONObject();
            JSONObject layoutObject = new JSONObject();
            JSONObject backgroundObject = new JSONObject();
            backgroundObject.put("imagePath", backgroundImageView.getTag());
            layoutObject.put("background", backgroundObject);
            // Uses the laid-out width, so for example a left margin of 200 on an 800 px canvas is
            // saved as x = 25.0, rounded to 6 decimals.
            int canvasWidth = canvasContainer.getWidth();
            JSONArray childViews = new JSONArray();
            for(int i = 0; i < canvasContainer.getChildCount(); ++i) {
                // Other children, such as the parse error label, are not saved.
                if(canvasContainer.getChildAt(i) instanceof BaseOverlayView) {
                    BaseOverlayView childView = (BaseOverlayView) canvasContainer.getChildAt(i);
                    JSONObject childObject = new JSONObject();
                    childObject.put("type", childView.getTypeName());
                    childObject.put("showBg", childView.isDragEnabled());
                    childObject.put("showImg", childView.isEditMode());
                    childObject.put("alpha", childView.getTransparency());
                    childObject.put("textsize", Utility.round((double) childView.getTextSizeSp() / canvasWidth * 100.0D, 6));
                    childObject.put("x", Utility.round((double) ((FrameLayout.LayoutParams) childView.getLayoutParams()).leftMargin * 100.0D / (double) canvasWidth, 6));
                    childObject.put("y", Utility.round((double) ((FrameLayout.LayoutParams) childView.getLayoutParams()).topMargin * 100.0D / (double) canvasWidth, 6));
                    childObject.put("width", Utility.round((double) childView.getWidth() * 100.0D / (double) canvasWidth, 6));
                    childObject.put("height", Utility.round((double) childView.getHeight() * 100.0D / (double) canvasWidth, 6));
                    childObject.put("rotation", (int) childView.getRotation());
                    childViews.put(childObject);
                    // The type-specific key is added after the object is put into the array; the
                    // array holds that same object, so the key still appears in the output.
                    switch(childView.getTypeName()) {
                        case "cust":
                            childObject.put("customerID", ((CustomerGridItemView) childView).getCustomerContext().customerId);
                            break;
                        case "img":
                            childObject.put("imagePath", ((CustomerImageItemView) childView).getImagePath());
                            break;
                    }
                }
            }

            layoutObject.put("childViews", childViews);
            rootObject.put("layout", layoutObject);
            return rootObject.toString();
        } catch(JSONException e) {
            AppLogger.wtfException("PelsaVioDisplayView.getLayoutData: JSON error when assembling layout data.", e);
            return "";
        }
    }

    public void setBottomOverlayView(View view) {
        bottomOverlayView = view;
    }

    /**
     * Shows or hides the toolbar at once; items on the canvas get the edit-mode touch behaviour
     * when parseLayout next runs.
     */
    public void setEditModeEnabled(boolean enable) {
        editModeEnabled = enable;
        if(toolbarContainer != null) {
            toolbarContainer.setVisibility(enable ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Posts a draw task for the given layout only when no redraw is pending; otherwise only
     * pendingLayoutData is updated.
     */
    public void setLayoutData(String layout) {
        pendingLayoutData = layout;
        if(redrawPending.compareAndSet(false, true)) {
            canvasContainer.post(new DisplayTask(this, layout, 0));
        }
    }

    public void setOnItemClickedListener(ResultCallback listener) {
        onItemClickedListener = listener;
    }

    /**
     * Negative values become 5 and values above 1000 become 1000, then the percentage is divided
     * by 100; for example, 150 gives 1.5.
     */
    public void setZoomPercentage(int zoom) {
        if(zoom < 0) {
            zoom = 5;
        }

        int zoomUpper = zoom > 1000 ? 1000 : zoom;
        zoomFactor = (float) zoomUpper / 100.0F;
        if(redrawPending.compareAndSet(false, true)) {
            // In edit mode the current arrangement, including unsaved moves, is captured before
            // the refresh is posted.
            if(editModeEnabled) {
                pendingLayoutData = getLayoutData();
            }

            canvasContainer.post(new DisplayRefreshRunnable(this, 1));
        }
    }

    /**
     * Applies a picked background image and resizes the canvas to its aspect ratio; a null path
     * changes nothing.
     */
    public static void setBackgroundImageAndRedraw(PelsaVioDisplayView that, String imagePath) {
        if(imagePath == null) {
            return;
        }

        that.setBackgroundImage(imagePath);
        that.updateCanvasSize();
    }

    /**
     * Touch handling for canvas items. ACTION_DOWN records the touch and starts the long-press
     * timer. A move beyond 6 px cancels the timer and, in edit mode, starts a drag. A release
     * while the timer is still set counts as a tap.
     */
    public static void handleTouch(PelsaVioDisplayView that, View view, MotionEvent event) {
        Point touchPoint = that.touchDownPoint;
        switch(event.getAction()) {
            case MotionEvent.ACTION_CANCEL:
                view.setPressed(false);
                if(that.longPressTask != null) {
                    // Removes the pending long-press runnable so it cannot fire after the gesture
                    // has been cancelled.
                    that.removeCallbacks(that.longPressTask);
                    that.longPressTask = null;
                }

                return;
            case MotionEvent.ACTION_DOWN:
                that.touchDownRawX = event.getRawX();
                that.touchDownRawY = event.getRawY();
                touchPoint.x = (int) event.getX();
                touchPoint.y = (int) event.getY();
                DisplayTask longPress = new DisplayTask(that, view, 1);
                that.longPressTask = longPress;
                // The long-press fires after 2000 ms unless a cancel, a release or a move beyond
                // the slop removes it first.
                that.postDelayed(longPress, 2000L);
                view.setPressed(true);
                return;
            case MotionEvent.ACTION_MOVE:
                // The slop is a square of 6 px on each side of the down point, measured in raw
                // screen coordinates, so moving the item does not shift it.
                if(event.getRawX() < that.touchDownRawX - 6.0F ||
                        event.getRawX() > that.touchDownRawX + 6.0F ||
                        event.getRawY() < that.touchDownRawY - 6.0F ||
                        event.getRawY() > that.touchDownRawY + 6.0F) {
                    view.setPressed(false);
                    if(that.longPressTask != null) {
                        that.removeCallbacks(that.longPressTask);
                        that.longPressTask = null;
                    }

                    // Outside edit mode a move only cancels the press and the timer; items cannot
                    // be dragged.
                    if(!that.editModeEnabled) {
                        return;
                    }

                    AppLogger.warnTagged("Speedy", "Start dragging...");
                    double radians = Math.toRadians((double) view.getRotation());
                    int width = view.getWidth();
                    int scaledWidth = (int) ((float) width * view.getScaleX());
                    width = view.getHeight();
                    int height = (int) ((float) width * view.getScaleY());
                    double sin = Math.abs(Math.sin(radians));
                    double cos = Math.abs(Math.cos(radians));
                    // Bounding box of the rotated view
                    int writeWidth = (int) ((double) height * sin + (double) scaledWidth * cos);
                    int writeHeight = (int) ((double) height * cos + (double) scaledWidth * sin);
                    ItemDragShadowBuilder shadowBuilder =
                            new ItemDragShadowBuilder(that, view, view, writeWidth, writeHeight, scaledWidth, height);
                    // The grab point is rotated around the item's centre by the item's rotation
                    // and shared through the DragState singleton together with the view, for the
                    // drop handling.
                    Point rotatedPoint = UIUtility.rotatePoint(touchPoint, new Point(scaledWidth / 2, height / 2), view.getRotation());
                    DragState dragState = DragState.INSTANCE;
                    dragState.view = view;
                    dragState.point = rotatedPoint;
                    // startDragAndDrop returns false when the drag could not start; that case is
                    // only logged.
                    if(view.startDragAndDrop(null, shadowBuilder, dragState, 0)) {
                        return;
                    }

                    AppLogger.errorTagged("Speedy", "PelsaVioDisplayView.startDragging: view.startDragAndDrop() failed!");
                    return;
                }

                return;
            case MotionEvent.ACTION_UP:
                view.setPressed(false);
                // A release counts as a tap only while longPressTask is still set, that is, when
                // neither a cancel nor a move beyond the slop cleared it first.
                if(that.longPressTask != null) {
                    if(that.longPressTask != null) {
                        that.removeCallbacks(that.longPressTask);
                        that.longPressTask = null;
                    }

                    if(!(view instanceof BaseOverlayView)) {
                        return;
                    }

                    // In edit mode a tap opens the item edit dialog instead of reporting a click.
                    if(that.editModeEnabled) {
                        Context contextRef = that.getContext();
                        ImageEditOverlay editDialog = new ImageEditOverlay(contextRef);
                        editDialog.context = contextRef;
                        // Feature 1 is Window.FEATURE_NO_TITLE; it must be requested before
                        // setContentView.
                        editDialog.requestWindowFeature(1);
                        editDialog.setContentView(R.layout.fragment_customer_overview_edit_dialog);
                        editDialog.modeLabel = (TextView) editDialog.findViewById(R.id.titleTextView);
                        SwitchWithLabel showBackgroundSwitch = (SwitchWithLabel) editDialog.findViewById(R.id.showBackgroundSwitch);
                        editDialog.switchView = showBackgroundSwitch;
                        SwitchWithLabel showImageSwitch = (SwitchWithLabel) editDialog.findViewById(R.id.showImageSwitch);
                        SeekBar adjustTransparencySeekBar = (SeekBar) editDialog.findViewById(R.id.adjustTransparencySeekBar);
                        editDialog.opacityBar = adjustTransparencySeekBar;
                        TextView transparencyLabel = (TextView) editDialog.findViewById(R.id.transparencyLabel);
                        editDialog.opacityLabel = transparencyLabel;
                        editDialog.infoLabel = (TextView) editDialog.findViewById(R.id.sizeInfoText);
                        editDialog.updateOpacityLabel();
                        editDialog.updateModeLabel();
                        // Each action code selects one action: 4 for the mode label, 5 to 8 for
                        // moving up, down, left and right, 9 and 10 for turning, 0 and 1 for font
                        // size, 2 for removing, 3 for closing.
                        editDialog.modeLabel.setOnClickListener(new ActionClickListener2(editDialog, 4));
                        editDialog.findViewById(R.id.bringToForegroundBtn).setOnClickListener(new ClickListener(editDialog, contextRef, 0));
                        editDialog.findViewById(R.id.bringToBackgroundBtn).setOnClickListener(new ClickListener(editDialog, contextRef, 1));
                        ((ButtonAutoRepeat) editDialog.findViewById(R.id.moveUpBtn)).setOnAutoRepeatClickListener(new ActionClickListener2(editDialog, 5));
                        ((ButtonAutoRepeat) editDialog.findViewById(R.id.moveDownBtn)).setOnAutoRepeatClickListener(new ActionClickListener2(editDialog, 6));
                        ((ButtonAutoRepeat) editDialog.findViewById(R.id.leftBtn)).setOnAutoRepeatClickListener(new ActionClickListener2(editDialog, 7));
                        ((ButtonAutoRepeat) editDialog.findViewById(R.id.rightBtn)).setOnAutoRepeatClickListener(new ActionClickListener2(editDialog, 8));
                        ((ButtonAutoRepeat) editDialog.findViewById(R.id.turnLeftBtn)).setOnAutoRepeatClickListener(new ActionClickListener2(editDialog, 9));
                        ((ButtonAutoRepeat) editDialog.findViewById(R.id.turnRightBtn)).setOnAutoRepeatClickListener(new ActionClickListener2(editDialog, 10));
                        ((ButtonAutoRepeat) editDialog.findViewById(R.id.fontSmallerBtn)).setOnAutoRepeatClickListener(new ActionClickListener2(editDialog, 0));
                        ((ButtonAutoRepeat) editDialog.findViewById(R.id.fontBiggerBtn)).setOnAutoRepeatClickListener(new ActionClickListener2(editDialog, 1));
                        showBackgroundSwitch.setOnCheckedChangeListener(new PanelCheckedListener(editDialog, 0));
                        showImageSwitch.setOnCheckedChangeListener(new PanelCheckedListener(editDialog, 1));
                        // Transparency is edited as a percentage from 0 to 100.
                        adjustTransparencySeekBar.setMax(100);
                        StringBuilder old = new StringBuilder();
                        ExceptionLogger.appendString(DbUtility.appContext, R.string.lbl_adjustTransparency, old, " ");
                        // The label starts from the stored TRANSPARENCY setting before the dialog
                        // is bound to the item.
                        int transparencyPercent = SettingKey.TRANSPARENCY.getIntValue();
                        old.append(transparencyPercent);
                        old.append("%");
                        transparencyLabel.setText(old.toString());
                        adjustTransparencySeekBar.setOnSeekBarChangeListener(new PanelSeekBarListener(editDialog));
                        editDialog.findViewById(R.id.removeBtn).setOnClickListener(new ActionClickListener2(editDialog, 2));
                        editDialog.findViewById(R.id.closeBtn).setOnClickListener(new ActionClickListener2(editDialog, 3));
                        BaseOverlayView overlayView = (BaseOverlayView) view;
                        float zoom = that.zoomFactor;
                        // The dialog edits this item directly and receives the current zoom so it
                        // can report sizes.
                        editDialog.image = overlayView;
                        editDialog.scale = zoom;
                        showBackgroundSwitch.setChecked(overlayView.isDragEnabled(), false);
                        showImageSwitch.setChecked(overlayView.isEditMode(), false);
                        adjustTransparencySeekBar.setProgress(overlayView.getTransparency());
                        // The transparency controls are shown only when the item's showBg state is
                        // on.
                        if(showBackgroundSwitch.isChecked(false)) {
                            transparencyLabel.setVisibility(View.VISIBLE);
                            adjustTransparencySeekBar.setVisibility(View.VISIBLE);
                        } else {
                            transparencyLabel.setVisibility(View.GONE);
                            adjustTransparencySeekBar.setVisibility(View.GONE);
                        }

                        editDialog.updateOpacityLabel();
                        editDialog.updateInfo();
                        editDialog.show();
                        return;
                    }

                    // Outside edit mode only items that are visible in the editor react to taps.
                    if(!((BaseOverlayView) view).isVisibleInEditor()) {
                        return;
                    }

                    // Only customer items report taps, and only when a listener has been set.
                    if(view instanceof CustomerGridItemView && that.onItemClickedListener != null) {
                        that.onItemClickedListener.onResult(((CustomerGridItemView) view).getCustomerContext());
                    }
                }

                return;
            default:
        }
    }
}
