/*
 * Relative layout that plays a frame animation by showing one child at a time. parse reads a
 * semicolon-separated list of ids, prefixes each with Constants.PACKAGE_NAME_ID, and starts a
 * Timer. Every 500 ms the timer picks the next id and, on the main thread, shows the child whose
 * resource name matches it and hides the other listed children. Children whose names are not in
 * the list are left alone. The timer is cancelled when parse starts a new one, when all views are
 * removed, and when the view is detached from the window.
 */
package com.torrovik.cardterminal.ui.controls;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.sdk.common.entities.Option;
import com.sdk.common.ui.Constants;
import com.sdk.common.ui.DimenUtils;
import com.sdk.common.ui.controls.DynamicUIControl;
import com.sdk.common.ui.resources.ApkResourcesWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DynamicAnimatedRelativeLayout extends RelativeLayout implements DynamicUIControl {
    private static final String IMAGES_LIST_KEY = "image_external_animationList";

    protected String viewId;
    private Timer timer;
    /**
     * Position of the next frame in the id list. It wraps to 0 after the last entry and is shared
     * by every timer this view starts.
     */
    private int currentAnimationIndex = 0;

    public DynamicAnimatedRelativeLayout(Context context) {
        super(context);
    }

    public DynamicAnimatedRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicAnimatedRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setId(String id) {
        this.viewId = id;
    }

    @Override
    public void parse(XmlResourceParser parser, Option options) {
        String imagesString = parser.getAttributeValue(Constants.CUSTOM_NAMESPACE, IMAGES_LIST_KEY);
        // With no list the timer is not started and height and width are not applied.
        if (imagesString != null && !imagesString.isEmpty()) {
            // For example "a;b" yields two prefixed entries, so the frames cycle a, b, a, b.
            String[] imagesArray = imagesString.split(";");
            var packagedIds = new ArrayList<String>();
            for (String id : imagesArray) {
                packagedIds.add(Constants.PACKAGE_NAME_ID + id);
            }

            // Cancelling the previous timer keeps a second parse from running two animations at
            // once.
            if (this.timer != null) {
                this.timer.cancel();
            }

            this.timer = new Timer();
            // A delay of 0 shows the first frame at once, and the period of 500 ms sets the frame
            // rate. The task runs on the timer's own thread.
            this.timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                     changeImages(packagedIds);
                }
            }, 0, 500);

            DimenUtils.setHeight(this, parser, getContext());
            DimenUtils.setWidth(this, parser, getContext());
        }
    }

    @Override
    public void removeAllViews() {
        super.removeAllViews();
        if (this.timer != null) {
            this.timer.cancel();
        }
    }

    /**
     * Runs on the timer thread. It picks the id and advances the index there, and posts the
     * visibility changes to the main looper because views are changed on the UI thread.
     */
    private void changeImages(List<String> ids) {
        // Resets the index when it is past the end, which happens if a new parse supplied a
        // shorter list.
        if (currentAnimationIndex >= ids.size()) {
            currentAnimationIndex = 0;
        }
        var idForAnimation = ids.get(currentAnimationIndex);

        new Handler(Looper.getMainLooper()).post(() -> {
            for (int i = 0; i < getChildCount(); i++) {
                View child = this.getChildAt(i);

                int id = child.getId();
                // Children are matched by full resource name from the layout resources; a child
                // whose id has no name throws NotFoundException and is skipped.
                Resources res = ApkResourcesWrapper.getInstance(getContext()).getResource(ApkResourcesWrapper.ResourcesType.LAYOUT);
                String name;
                try {
                    name = res.getResourceName(id);
                } catch (Resources.NotFoundException e) {
                    continue;
                }
                if (name != null && ids.contains(name)) {
                    if (name.equals(idForAnimation)) {
                        child.setVisibility(View.VISIBLE);
                    } else {
                        child.setVisibility(View.GONE);
                    }
                }
            }
        });

        // With three ids the index goes 0, 1, 2 and then back to 0.
        currentAnimationIndex++;
        if (currentAnimationIndex == ids.size()) {
            currentAnimationIndex = 0;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.timer != null) {
            this.timer.cancel();
        }
    }
}
