/*
 * Popup fragment for the fall alert layout, with three choice views that act as a single-choice
 * group. A click sets every top icon to the unselected drawable, then marks the clicked view with
 * the selected one. Unlike the energy popup, it wires no dismiss button, and DrawerFragment's
 * drawer check runs through super.onViewCreated.
 */
package com.nortanix.nortanix.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nortanix.nortanix.box.R;
import com.ctrlplusz.anytextview.AnyTextView;

public class FallAlertPopupFragment extends DrawerFragment implements View.OnClickListener {
	public static FallAlertPopupFragment newInstance() {
		return new FallAlertPopupFragment();
	}

	AnyTextView sosoButton;
	AnyTextView notOkButton;
	AnyTextView okButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// With a null root, the inflated root view gets no layout params from container.
		return inflater.inflate(R.layout.popup_fallalert, null);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		// Called first so the drawer check runs as soon as the view exists.
		super.onViewCreated(view, savedInstanceState);
		// The button fields are only assigned here, so onClick relies on onViewCreated having run.
		sosoButton = view.findViewById(R.id.im_soso);
		sosoButton.setOnClickListener(this);
		notOkButton = view.findViewById(R.id.im_not_ok);
		notOkButton.setOnClickListener(this);
		okButton = view.findViewById(R.id.im_ok);
		okButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Resets all three before marking one; tapping im_not_ok after im_ok leaves only im_not_ok
		// showing custom_icon_selection.
		Drawable nonSelectedImage = getResources().getDrawable(R.drawable.custom_icon_no_selection);
		sosoButton.setCompoundDrawablesWithIntrinsicBounds(null, nonSelectedImage, null, null);
		notOkButton.setCompoundDrawablesWithIntrinsicBounds(null, nonSelectedImage, null, null);
		okButton.setCompoundDrawablesWithIntrinsicBounds(null, nonSelectedImage, null, null);

		Drawable selectedDrawable = getResources().getDrawable(R.drawable.custom_icon_selection);

		// An id outside the three cases leaves every view unselected.
		switch (v.getId()) {
			case R.id.im_ok:
				okButton.setCompoundDrawablesWithIntrinsicBounds(null, selectedDrawable, null, null);
				break;
			case R.id.im_not_ok:
				notOkButton.setCompoundDrawablesWithIntrinsicBounds(null, selectedDrawable, null, null);
				break;
			case R.id.im_soso:
				sosoButton.setCompoundDrawablesWithIntrinsicBounds(null, selectedDrawable, null, null);
				break;

			default:
				break;
		}
	}
}
