/*
 * Wraps the views of the activity_main layout in one object, so callers reach each widget through
 * a typed final field instead of looking it up by id. inflate builds the view tree from the
 * layout, optionally adds it to a parent, then hands the root to bind; bind can also be called
 * alone on a tree that is already inflated. bind looks up every required id under the root, stops
 * at the first one it cannot find and throws, so any binding it returns has every field filled.
 * The object keeps no other state and reads the tree only at creation time.
 */
package com.example.testinstall.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.testinstall.R;

/**
 * Implementing ViewBinding means supplying getRoot, which lets a host such as an activity pass the
 * whole tree to setContentView while other code keeps field access to the children.
 */
public final class ActivityMainBinding implements ViewBinding {
    /**
     * Each public field refers to a view inside rootView, and none is null in a built instance,
     * since bind returns only after every lookup succeeds.
     */
    public final Button btnMain;
    public final LinearLayout gameInfoGrid;
    public final ImageView iconInstall;
    public final ImageView iconSd;
    public final ImageView ivIcon;
    public final LinearLayout permissionCard;
    public final ProgressBar progressBar;
    public final View rowBlankPlaceholder;
    public final TextView tvActionInstall;
    public final TextView tvActionSd;
    public final TextView tvApkSizeValue;
    public final TextView tvConfirmHint;
    public final TextView tvDataSizeValue;
    public final TextView tvGameNameValue;
    public final TextView tvPackageValue;
    public final TextView tvStatusMain;
    public final TextView tvTitle;
    public final TextView tvVersionValue;
    /**
     * Kept private and exposed only through getRoot, whose return type narrows ViewBinding's View
     * to LinearLayout.
     */
    private final LinearLayout rootView;

    /**
     * Private, so instances come only from bind, which has already checked each argument for null;
     * the constructor just copies references and does no checks of its own.
     */
    private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull Button btnMain,
                                @NonNull LinearLayout gameInfoGrid, @NonNull ImageView iconInstall,
                                @NonNull ImageView iconSd, @NonNull ImageView ivIcon,
                                @NonNull LinearLayout permissionCard, @NonNull ProgressBar progressBar,
                                @NonNull View rowBlankPlaceholder, @NonNull TextView tvActionInstall,
                                @NonNull TextView tvActionSd, @NonNull TextView tvApkSizeValue,
                                @NonNull TextView tvConfirmHint, @NonNull TextView tvDataSizeValue,
                                @NonNull TextView tvGameNameValue, @NonNull TextView tvPackageValue,
                                @NonNull TextView tvStatusMain, @NonNull TextView tvTitle,
                                @NonNull TextView tvVersionValue) {
        this.rootView = rootView;
        this.btnMain = btnMain;
        this.gameInfoGrid = gameInfoGrid;
        this.iconInstall = iconInstall;
        this.iconSd = iconSd;
        this.ivIcon = ivIcon;
        this.permissionCard = permissionCard;
        this.progressBar = progressBar;
        this.rowBlankPlaceholder = rowBlankPlaceholder;
        this.tvActionInstall = tvActionInstall;
        this.tvActionSd = tvActionSd;
        this.tvApkSizeValue = tvApkSizeValue;
        this.tvConfirmHint = tvConfirmHint;
        this.tvDataSizeValue = tvDataSizeValue;
        this.tvGameNameValue = tvGameNameValue;
        this.tvPackageValue = tvPackageValue;
        this.tvStatusMain = tvStatusMain;
        this.tvTitle = tvTitle;
        this.tvVersionValue = tvVersionValue;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        // Returns the same view the binding was built from, so a caller that inflated without a
        // parent must add or set this root itself before anything shows.
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // Shortcut with no parent and no attach: the tree is made detached, and the layout
        // attributes on the root element are not turned into parent-specific layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
                                              @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false here and adding the view by hand below keeps one path into bind, while a
        // non-null parent still lets the inflater build the root's layout params from the layout's
        // layout_ attributes.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        // When attachToParent is true, parent must be non-null, since addView is called on it
        // directly.
        if (attachToParent) {
            parent.addView(root);
        }
        // bind runs after attaching, so a missing id fails with the view already added to the
        // parent.
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // id is set before each lookup so that, when one fails, the chain of ifs falls through
        // with id still naming the missing view; later ids are not checked. For example, if
        // btn_main and game_info_grid are found but icon_install is not, id ends as
        // R.id.icon_install and the message below names that view.
        int id = R.id.btn_main;
        // ViewBindings.findChildViewById searches the children of rootView and returns null when
        // no view has the id; the result reaches the declared type through a generic cast, so a
        // view of another class raises ClassCastException here rather than giving null.
        Button btnMain = ViewBindings.findChildViewById(rootView, id);
        if (btnMain != null) {
            id = R.id.game_info_grid;
            LinearLayout gameInfoGrid = ViewBindings.findChildViewById(rootView, id);
            if (gameInfoGrid != null) {
                id = R.id.icon_install;
                ImageView iconInstall = ViewBindings.findChildViewById(rootView, id);
                if (iconInstall != null) {
                    id = R.id.icon_sd;
                    ImageView iconSd = ViewBindings.findChildViewById(rootView, id);
                    if (iconSd != null) {
                        id = R.id.iv_icon;
                        ImageView ivIcon = ViewBindings.findChildViewById(rootView, id);
                        if (ivIcon != null) {
                            id = R.id.permission_card;
                            LinearLayout permissionCard = ViewBindings.findChildViewById(rootView, id);
                            if (permissionCard != null) {
                                id = R.id.progressBar;
                                ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
                                if (progressBar != null) {
                                    id = R.id.row_blank_placeholder;
                                    // Typed as a plain View, so the layout may use any view class
                                    // for this id.
                                    View rowBlankPlaceholder = ViewBindings.findChildViewById(rootView, id);
                                    if (rowBlankPlaceholder != null) {
                                        id = R.id.tv_action_install;
                                        TextView tvActionInstall = ViewBindings.findChildViewById(rootView, id);
                                        if (tvActionInstall != null) {
                                            id = R.id.tv_action_sd;
                                            TextView tvActionSd = ViewBindings.findChildViewById(rootView, id);
                                            if (tvActionSd != null) {
                                                id = R.id.tv_apk_size_value;
                                                TextView tvApkSizeValue = ViewBindings.findChildViewById(rootView, id);
                                                if (tvApkSizeValue != null) {
                                                    id = R.id.tv_confirm_hint;
                                                    TextView tvConfirmHint = ViewBindings.findChildViewById(rootView, id);
                                                    if (tvConfirmHint != null) {
                                                        id = R.id.tv_data_size_value;
                                                        TextView tvDataSizeValue = ViewBindings.findChildViewById(rootView, id);
                                                        if (tvDataSizeValue != null) {
                                                            id = R.id.tv_game_name_value;
                                                            TextView tvGameNameValue = ViewBindings.findChildViewById(rootView, id);
                                                            if (tvGameNameValue != null) {
                                                                id = R.id.tv_package_value;
                                                                TextView tvPackageValue = ViewBindings.findChildViewById(rootView, id);
                                                                if (tvPackageValue != null) {
                                                                    id = R.id.tv_status_main;
                                                                    TextView tvStatusMain = ViewBindings.findChildViewById(rootView, id);
                                                                    if (tvStatusMain != null) {
                                                                        id = R.id.tv_title;
                                                                        TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
                                                                        if (tvTitle != null) {
                                                                            id = R.id.tv_version_value;
                                                                            TextView tvVersionValue = ViewBindings.findChildViewById(rootView, id);
                                                                            if (tvVersionValue != null) {
                                                                                // The root itself is cast to LinearLayout, so bind
                                                                                // needs the layout's top element to be a
                                                                                // LinearLayout, or it throws ClassCastException.
                                                                                return new ActivityMainBinding((LinearLayout) rootView, btnMain,
                                                                                        gameInfoGrid, iconInstall, iconSd, ivIcon,
                                                                                        permissionCard, progressBar, rowBlankPlaceholder,
                                                                                        tvActionInstall, tvActionSd, tvApkSizeValue,
                                                                                        tvConfirmHint, tvDataSizeValue, tvGameNameValue,
                                                                                        tvPackageValue, tvStatusMain, tvTitle, tvVersionValue);
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only after a failed lookup; getResourceName turns the id into its
        // package:type/entry name, for instance ending in id/icon_install, so the message says
        // which view the layout lacks.
        String missingId = rootView.getResources().getResourceName(id);
        // Throwing instead of returning null keeps the non-null contract of bind, so callers never
        // get a partly filled binding.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
