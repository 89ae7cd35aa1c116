/*
 * A round contact avatar made of an inflated layout with a letter label, an image and a status
 * badge. Constructors read the optional ratio attributes, then inflate the children that every
 * later method uses. onMeasure forces a square sized to the smaller offered side and scales the
 * letter and badge to fit it, and onLayout places the badge where the circle's edge meets the
 * bottom-right diagonal. Callers then set the letter, load an image through Glide or a resource
 * id, and pick the badge state from a presence status.
 */
package com.zenvavan.glocomgo.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.LevelListDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.pw.model.Extension;
import com.zenvavan.glocomgo.utils.GlideApp;
import com.zenvavan.glocomgo.utils.Utils;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;

public class ContactIconView extends FrameLayout {

    private static final boolean DEFAULT_ASPECT_RATIO_ENABLED = false;
    private static final float DEFAULT_ASPECT_RATIO = 1F;
    public static final int MEASUREMENT_WIDTH = 0;
    public static final int MEASUREMENT_HEIGHT = 1;
    private static final int DEFAULT_DOMINANT_MEASUREMENT = MEASUREMENT_WIDTH;

    private float aspectRatio;
    private boolean aspectRatioEnabled;
    private int dominantMeasurement;

    private TextView letter;
    private ImageView avatar;
    private View statusView;
    private Object avatarUrl;

    public ContactIconView(Context context) {
        super(context);
        setupView();
    }

    public ContactIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        extractAttrs(attrs);
        setupView();
    }

    public ContactIconView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        extractAttrs(attrs);
        setupView();
    }

    /**
     * Missing attributes fall back to ratio 1, ratio disabled and width dominant; only the
     * constructors that receive an AttributeSet call this.
     */
    private void extractAttrs(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ContactIconView);

        aspectRatio = a.getFloat(R.styleable.ContactIconView_aspectRatio, DEFAULT_ASPECT_RATIO);
        aspectRatioEnabled = a.getBoolean(R.styleable.ContactIconView_aspectRatioEnabled, DEFAULT_ASPECT_RATIO_ENABLED);
        dominantMeasurement = a.getInt(R.styleable.ContactIconView_dominantMeasurement, DEFAULT_DOMINANT_MEASUREMENT);

        a.recycle();
    }

    private void setupView() {
        // Clears any children before inflating with attachToRoot true, so the three findViewById
        // calls below resolve to the new layout's own children.
        removeAllViews();
        LayoutInflater.from(getContext()).inflate(R.layout.view_contact_icon, this, true);
        letter = findViewById(R.id.view_contact_icon_letter);
        avatar = findViewById(R.id.view_contact_icon_avatar);
        statusView = findViewById(R.id.view_contact_icon_status);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measureWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Always measured as a square of the smaller side
        int finalMeasurement = Math.min(measureWidth, MeasureSpec.getSize(heightMeasureSpec));

        // One tenth of the side in integer division, e.g. a 199 px square gives setTextSize(19),
        // which TextView reads as scaled sp units.
        letter.setTextSize(finalMeasurement / 10);

        // Views narrower than 50dp shrink the badge to 15dp square; nothing here sets it back, so
        // it stays that size if the same view is later measured wider.
        if (measureWidth < Utils.dpToPx(50)) {
            ViewGroup.LayoutParams layoutParams = statusView.getLayoutParams();
            layoutParams.height = Utils.dpToPx(15);
            layoutParams.width = Utils.dpToPx(15);
            statusView.setLayoutParams(layoutParams);
        }

        // For an offer of 300 by 200, both children are measured at exactly 200 by 200.
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(finalMeasurement, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(finalMeasurement, MeasureSpec.EXACTLY)
        );
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // For width 100 the radius is 50, the gap from the circle to the corner along the diagonal
        // is 70.71 - 50 = 20.71, and its per-axis share is 20.71 / √2 ≈ 14.
        int bottomRight = getWidth() / 2;
        double diagonal = (Math.sqrt(2 * (bottomRight * bottomRight))) - bottomRight;
        bottomRight = (int) Math.sqrt(((diagonal * diagonal) / 2));
        // With a 20 px badge this is 100 - 14 - 10 = 76, which puts the badge centre at 86, the
        // point on the circle at 45°.
        int newBottomRight = getWidth() - bottomRight - (statusView.getWidth() / 2);

        // Moves the badge only if it fits inside the view (76 + 20 < 100); otherwise it keeps the
        // position the layout gave it.
        if (newBottomRight + statusView.getWidth() < getWidth()) {
            statusView.setX(newBottomRight);
            // Using one value for both X and Y relies on onMeasure having made the view square.
            statusView.setY(newBottomRight);
        }
    }

    public float getAspectRatio() {
        return aspectRatio;
    }

    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
        if (aspectRatioEnabled) requestLayout();
    }

    public boolean getAspectRatioEnabled() {
        return aspectRatioEnabled;
    }

    public void setAspectRatioEnabled(boolean aspectRatioEnabled) {
        this.aspectRatioEnabled = aspectRatioEnabled;
        requestLayout();
    }

    public int getDominantMeasurement() {
        return dominantMeasurement;
    }

    /**
     * Accepts only MEASUREMENT_WIDTH or MEASUREMENT_HEIGHT and throws for anything else, before
     * any state changes.
     */
    public void setDominantMeasurement(int dominantMeasurement) {
        if (dominantMeasurement != MEASUREMENT_HEIGHT && dominantMeasurement != MEASUREMENT_WIDTH) {
            throw new IllegalArgumentException("Invalid measurement type.");
        }

        this.dominantMeasurement = dominantMeasurement;
        requestLayout();
    }

    public void setLetter(String name) {
        // Shown again here, since a resource-id image from setUri hides it. Null, empty, or a
        // digit as the first character all show "#".
        letter.setVisibility(VISIBLE);
        if (name == null || name.length() == 0) {
            letter.setText("#");
        } else {
            String firstLetter = name.substring(0, 1).toUpperCase();
            if (TextUtils.isDigitsOnly(firstLetter)) {
                letter.setText("#");
            } else {
                letter.setText(firstLetter);
            }
        }
    }

    /**
     * A null or empty URL loads nothing and leaves the current image in place; unlike setUri, this
     * path applies no circle crop.
     */
    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;

        Context context  = getContext();
        if (!TextUtils.isEmpty(avatarUrl) && Utils.isValidContextForGlide(context)) {
            GlideApp.with(context)
                    .load(Utils.getAvatarGlideUrl(avatarUrl))
                    .into(avatar);
        }
    }

    /**
     * Null or an empty string returns before anything changes. An Integer is treated as a drawable
     * resource id and hides the letter, while any other value goes to Glide with a circle crop and
     * leaves the letter visible.
     */
    public void setUri(Object avatarUrl) {
        if (avatarUrl == null) return;
        if (avatarUrl instanceof String && TextUtils.isEmpty(((String) avatarUrl))) return;

        this.avatarUrl = avatarUrl;

        if (avatarUrl instanceof Integer) {
            letter.setVisibility(GONE);
            avatar.setImageResource((Integer)avatarUrl);
        } else {
            Context context = getContext();
            if (Utils.isValidContextForGlide(context)) {
                GlideApp.with(context)
                        .load(avatarUrl)
                        .transform(new CircleCrop())
                        .into(avatar);
            }
        }
    }

    /**
     * Cancels or clears only the Glide load in the avatar; the letter and the badge keep their
     * current state.
     */
    public void clear() {
        Context context = getContext();
        if (Utils.isValidContextForGlide(context)) {
            GlideApp.with(context).clear(avatar);
        }
    }

    /**
     * The badge background must be a LevelListDrawable or the cast throws. Offline on phone is
     * checked first and wins with level 3, on-call and do-not-disturb share level 2, and any other
     * status gives level 1.
     */
    public void setHint(int status) {
        LevelListDrawable drawable = (LevelListDrawable) statusView.getBackground();
        if (Extension.isOfflineOnPhone(status)) {
            drawable.setLevel(3);
        } else if (Extension.isOnCall(status)) {
            drawable.setLevel(2);
        } else if (Extension.isDnd(status)) {
            drawable.setLevel(2);
        } else {
            drawable.setLevel(1);
        }
    }

    /**
     * Exposes the avatar image so callers can load into it or style it directly, without going
     * through setUri.
     */
    public ImageView getImageView(){
        return avatar;
    }
}
