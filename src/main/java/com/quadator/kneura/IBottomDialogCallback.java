/*
 * Four click callbacks: camera, gallery, document and cancel.
 */
package com.quadator.kneura;

public interface IBottomDialogCallback {
    public void onCameraClick();
    public void onGalleryClick();
    public void onDocumentClick();
    public void onCancelClick();
}
