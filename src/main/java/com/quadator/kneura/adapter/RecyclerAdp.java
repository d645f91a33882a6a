package com.quadator.kneura.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.quadator.kneura.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of images, one per path; each row is 200dp tall with a 10dp gap below.
 */
public class RecyclerAdp extends RecyclerView.Adapter<RecyclerAdp.ImageHolder> {

    /**
     * Told which row was tapped and the image view showing it.
     */
    public interface OnItemClickCallback {
        void onItemClick(int position, ImageView imageView);
    }

    private List<String> mData = new ArrayList<>();
    /**
     * May be null; taps are then ignored.
     */
    private OnItemClickCallback mCallback;

    /**
     * Keeps a reference to the caller's list, not a copy.
     */
    public void setData(List<String> data) {
        // Null becomes an empty list, so getItemCount and binding never meet a null list.
        mData = (data != null) ? data : new ArrayList<>();
        // Refreshes the whole list: every visible row rebinds, with no per-row animation.
        notifyDataSetChanged();
    }

    public void setOnItemClickCallback(OnItemClickCallback callback) {
        mCallback = callback;
    }

    @Override
    public ImageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_image, parent, false);
        return new ImageHolder(v);
    }

    @Override
    public void onBindViewHolder(ImageHolder holder, int position) {
        // Glide ties the request to the view, so a recycled row drops its earlier load before this
        // one.
        Glide.with(holder.image).load(mData.get(position)).into(holder.image);
        // Each bind replaces the listener, so a recycled view never reports the row it showed
        // before.
        holder.image.setOnClickListener(v -> {
            // The adapter position is read at tap time, as rows may have moved since binding.
            int pos = holder.getAdapterPosition();
            if (mCallback != null && pos != RecyclerView.NO_POSITION) {
                mCallback.onItemClick(pos, holder.image);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    static class ImageHolder extends RecyclerView.ViewHolder {
        final ImageView image;

        ImageHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.item_image);
        }
    }
}
