/*
 * Compound dashboard tile that inflates its own layout through data binding and shows an optional
 * icon, a title, a value and a label. Both constructors call loadAttributes. That method injects a
 * LayoutInflater, inflates the binding with it, then applies the dashboardView attributes to the
 * icon, the title visibility and the label text. Callers then set numbers with setValue, which
 * abbreviates them, switch the highlighted look with setActive, and draw attention to the icon
 * with pulse.
 */
package com.nortanix.nortanix.costumViews;

import android.animation.Animator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.nortanix.nortanix.App;
import com.nortanix.nortanix.box.R;
import com.nortanix.nortanix.databinding.DashboardDataViewBinding;
import com.nortanix.nortanix.listeners.SimpleAnimatorListener;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

public class DashboardDataView extends FrameLayout {
    /**
     * The injector sets this field at the start of loadAttributes. It is null before that, so
     * inject must run before inflate.
     */
    LayoutInflater inflater;
    protected DashboardDataViewBinding binding;

    private String label;
    private Drawable icon;
    private boolean titleVisible;

    /**
     * These colors are static, so all instances share them, and each construction reloads them
     * from resources.
     */
    private static int inactiveColor;
    private static int activeColor;

    public DashboardDataView(@NonNull final Context context, @Nullable final AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(attrs);
    }

    public DashboardDataView(@NonNull final Context context, @Nullable final AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(attrs);
    } 

    public void loadAttributes(AttributeSet attrs) {
        App.getStaticAppComponent().inject(this);
        inactiveColor = App.getColorRes(R.color.black_light);
        activeColor = App.getColorRes(R.color.theme_color);
        binding = DashboardDataViewBinding.inflate(inflater, this, true);

        // Reads the three custom attributes. The finally block recycles the array even if a read
        // throws.
        final TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, com.nortanix.nortanix.R.styleable.dashboardView, 0, 0);
        try {
            titleVisible = a.getBoolean(com.nortanix.nortanix.R.styleable.dashboardView_titleVisible, false);
            icon = a.getDrawable(com.nortanix.nortanix.R.styleable.dashboardView_icon);
            label = a.getString(com.nortanix.nortanix.R.styleable.dashboardView_label);
        } finally {
            a.recycle();
        }

        if(icon != null){
            binding.dashboardIcon.setVisibility(VISIBLE);
            binding.dashboardIcon.setImageDrawable(icon);
        }else{
            binding.dashboardIcon.setVisibility(GONE);
        }

        // INVISIBLE rather than GONE keeps the title's space in the layout when it is hidden.
        binding.title.setVisibility(titleVisible ? VISIBLE : INVISIBLE);
        binding.label.setText(label != null ? label : "");
    }

    public void setValue(String value) {
        binding.value.setFriendlyNumber(value);
    }

    /**
     * Returns the text on screen, which after setValue is the abbreviated form. For example,
     * setValue("1500") makes this return "1.5k".
     */
    public String getValue() {
        return binding.value.getText().toString();
    }

    public void setTitle(String title) {
        binding.title.setText(title);
    }

    public void setActive(boolean active) {
        int color = active ? activeColor : inactiveColor;

        binding.title.setTextColor(color);
        binding.value.setTextColor(color);
        // When active, the label takes the theme color. When inactive, it uses black_light like
        // the other parts.
        binding.label.setTextColor(active ? App.getColorRes(R.color.theme_color) : color);
        binding.dashboardIcon.setColorFilter(color);
        // On top of the color change, inactive tiles are dimmed to 30% opacity.
        binding.container.setAlpha(active ? 1.0f : 0.3f);
    }

    /**
     * Plays two pulses on the icon in a row, each lasting duration milliseconds. The first pulse's
     * end listener starts the second, and the second has no listener, so the chain stops there.
     */
    public void pulse(final int duration) {
        YoYo.with(Techniques.Pulse)
                .duration(duration)
                .withListener(new SimpleAnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        YoYo.with(Techniques.Pulse).duration(duration).playOn(binding.dashboardIcon);
                    }
                })
                .playOn(binding.dashboardIcon);
    }
}
