package com.quadator.kneura.fragment;

import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quadator.kneura.IBottomDialogCallback;
import com.quadator.kneura.R;

/**
 * Bottom sheet offering camera, gallery or document as the source of a file to send.
 */
public class AddPhotoBottomDialogFragment extends BottomSheetDialogFragment {

    /**
     * Null in a sheet the system restored; every click checks for it.
     */
    private IBottomDialogCallback mCallback;

    /**
     * The callback is held only by this instance, so a sheet restored after recreation has none
     * and its buttons do nothing.
     */
    public static AddPhotoBottomDialogFragment newInstance(IBottomDialogCallback callback) {
        // No arguments bundle is set, so recreation brings back only an empty fragment.
        AddPhotoBottomDialogFragment fragment = new AddPhotoBottomDialogFragment();
        fragment.mCallback = callback;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_add_photo, container, false);
        view.findViewById(R.id.btn_camera).setOnClickListener(v -> {
            if (mCallback != null) mCallback.onCameraClick();
        });
        view.findViewById(R.id.btn_gallery).setOnClickListener(v -> {
            if (mCallback != null) mCallback.onGalleryClick();
        });
        view.findViewById(R.id.btn_document).setOnClickListener(v -> {
            if (mCallback != null) mCallback.onDocumentClick();
        });
        // The sheet is not dismissed by this listener; only the callback is told.
        view.findViewById(R.id.btn_cancel).setOnClickListener(v -> {
            if (mCallback != null) mCallback.onCancelClick();
        });
        return view;
    }
}
