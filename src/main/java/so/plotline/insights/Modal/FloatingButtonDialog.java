/*
 * A small transparent, non-focusable dialog that the user can drag around the screen and tap. show
 * keeps only one: it dismisses any previous instance and builds a new one without displaying it.
 * onTouch moves the window by changing its layout params x/y and records them in static posX/posY,
 * so a later instance can call restorePosition. A touch that travels less than 10 px counts as a
 * click instead of a drag. The underlined cancel text ends test-user capture and dismisses the
 * dialog.
 */
package so.plotline.insights.Modal;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import so.plotline.insights.FlowViews.DisplayUtils;
import so.plotline.insights.Helpers.SurveySession;
import so.plotline.insights.Network.ApiRequests;
import so.plotline.insights.Plotline;
import so.plotline.insights.R;

public class FloatingButtonDialog extends Dialog implements View.OnTouchListener {

    /**
     * Re-anchored after every processed move, so each step's delta is measured from the previous
     * event, not from the down point.
     */
    public static float touchStartX;
    public static float touchStartY;
    public static int buttonHeight;
    public static int buttonWidth;
    public static Activity activity;
    public FrameLayout container;
    public int screenHeight;
    public int screenWidth;
    /**
     * The down point is kept separately so ACTION_UP can measure the whole distance travelled.
     */
    public float downX, downY;
    public LinearLayout captureButton;
    /**
     * Static, so the last dragged or centered offset survives into the next instance.
     */
    public static float posX;
    public static float posY;

    public static FloatingButtonDialog instance;
    public FloatingButtonDialog(Context context) {
        super(context, R.style.plotline_pip_transparent);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // FLAG_NOT_FOCUSABLE leaves key input with the activity window underneath.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // The cast requires an Activity context; any other context throws ClassCastException here.
        activity = (Activity) context;
        setUp();
    }
    /**
     * The returned dialog is not shown yet; the caller must call show() on it.
     */
    public static FloatingButtonDialog show(final Context context) {
        if (instance != null) {
            FloatingButtonDialog old = instance;
            if (old.isShowing()) {
                old.dismiss();
            }
            instance = null;
        }
        instance = new FloatingButtonDialog(context);
        return instance;
    }
    public static boolean hasInstance() {
        return instance != null;
    }
    /**
     * Example: screenHeight 2000 and buttonHeight 100 give posY (2000 - 100) / 2 - 250 = 700, with
     * x at 0. Both are stored so that restorePosition can reuse them.
     */
    public void centerDialog() {
        posX = 0;
        posY = (screenHeight - buttonHeight)/2F - 250;

        setPosition((int)posX, (int)posY);
    }
    public void restorePosition() {
        setPosition((int)posX, (int)posY);
    }
    public void setPosition(int x, int y) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.x = x;
        lp.y = y;
        getWindow().setAttributes(lp);
    }

    /**
     * Lookups search only the views inside container, which hold the inflated button layout.
     */
    @Override
    public <T extends View> T findViewById(int id) {
        return container.findViewById(id);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchStartX = event.getRawX();
                touchStartY = event.getRawY();
                downX = touchStartX;
                downY = touchStartY;
                return true;

            case MotionEvent.ACTION_MOVE:
                // Raw coordinates are truncated to int, so moves smaller than 1 px give 0 and
                // leave the window where it is.
                int diffX = (int) ((int) event.getRawX() - touchStartX);
                int diffY = (int) ((int) event.getRawY() - touchStartY);
                if (Math.abs(diffX) > 0 || Math.abs(diffY) > 0) {
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    lp.x += diffX;
                    lp.y += diffY;
                    getWindow().setAttributes(lp);
                    touchStartX = (int) event.getRawX();
                    touchStartY = (int) event.getRawY();
                    posX = lp.x;
                    posY = lp.y;
                }
                return true;


            case MotionEvent.ACTION_UP:
                float upX = event.getRawX();
                float upY = event.getRawY();

                float deltaX = upX - downX;
                float deltaY = upY - downY;

                // Example: down at (100,100) and up at (105,108) is a click. Up at (115,100)
                // exceeds 10 px, so it is a drag and is consumed.
                if (Math.abs(deltaX) < 10 && Math.abs(deltaY) < 10) {
                    return container.performClick();
                } else {
                    return true;
                }

            default:
                return super.onTouchEvent(event);
        }
    }
    public final void setUp() {
        buildLayout();
    }
    public final void buildLayout() {
        screenHeight = DisplayUtils.getScreenHeight(activity);
        screenWidth = DisplayUtils.getScreenWidth(activity);
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        // Not cancelable, so back and outside taps don't close it; only the cancel text does.
        setCancelable(false);
        View view = layoutInflater.inflate(R.layout.plotline_floating_button_layout, null);

        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(layoutParams);

        container = new FrameLayout(getContext());
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT
        );
        container.setLayoutParams(frameLayoutParams);

        WindowManager.LayoutParams windowAttributes = getWindow().getAttributes();
        windowAttributes.gravity = Gravity.NO_GRAVITY;
        getWindow().setAttributes(windowAttributes);

        //Set the window size
        getWindow().setLayout(view.getWidth(), view.getHeight());

        // Add to the container
        view.setOnTouchListener(this);
        // The touch listener sits on the inflated view, so dragging anywhere on the button moves
        // the window.
        container.addView(view);
        // Read right after addView and before any layout pass, when getHeight and getWidth return
        // 0.
        buttonHeight = container.getHeight();
        buttonWidth = container.getWidth();
        setContentView(this.container);
        setPosition(0, screenHeight/2 - buttonHeight/2);


        captureButton = view.findViewById(R.id.plotlinefloatingbutton_capture_button);
        TextView tvFinish = view.findViewById(R.id.plotlinefloatingbutton_cancel_button);
        tvFinish.setPaintFlags(tvFinish.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // Removes the capture user, clears the test-user flag, resets the session, then dismisses.
        tvFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ApiRequests.removePageCaptureUser();
                Plotline.getInstance().setIsTestUser(false);
                SurveySession.getInstance().reset();
                // Hide the PIP Floating dialog
                FloatingButtonDialog.this.dismiss();
            }
        });
    }
}
