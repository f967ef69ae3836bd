/*
 * Shows product comments with avatar, user name, date, a star rating, text and a row of thumbnail
 * images. Each bind rebuilds the image row from the comment's URL list, and each thumbnail opens
 * ImageShowerActivity with its URL. All images load through one shared ImageLoader with the app's
 * display options.
 */
package cn.lorlavik.tekismmall.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.activity.ImageShowerActivity;
import cn.lorlavik.tekismmall.entity.MallApplication;
import cn.lorlavik.tekismmall.model.CommentFragmentModel.ProductComment;
import cn.lorlavik.tekismmall.util.ViewUtils;
import cn.lorlavik.tekismmall.view.FlowLayout;
import cn.lorlavik.tekismmall.view.RoundImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 商品评价Adapter: avatar, user name, date, stars (score 20..100 as 1..5), text and the comment's
 * images; tapping an image shows it full screen.
 */
public class ProductCommentAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<ProductComment> items;
    /**
     * The ImageLoader singleton is fetched once and used for both avatars and comment images.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();

    public ProductCommentAdapter(Context context, List<ProductComment> items) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return position >= 0 && position < getCount() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_product_comment, parent, false);
            holder = new ViewHolder();
            holder.iv_head = (RoundImageView) convertView.findViewById(R.id.iv_head);
            holder.tv_username = (TextView) convertView.findViewById(R.id.tv_username);
            holder.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
            holder.rb_score = (RatingBar) convertView.findViewById(R.id.rb_score);
            holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
            holder.fl_images = (FlowLayout) convertView.findViewById(R.id.fl_images);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ProductComment comment = items.get(position);
        imageLoader.displayImage(comment.getHead(), holder.iv_head, MallApplication.displayImageOptions);
        holder.tv_username.setText(comment.getUsername());
        holder.tv_date.setText(comment.getCreateDate());
        // The score is divided by 20 to give stars, e.g. 80 gives 4.0 and 100 gives 5.0, while 50
        // gives 2.5, which the RatingBar shows according to its step size.
        holder.rb_score.setRating(comment.getSocore() / 20f);
        holder.tv_content.setText(comment.getContent());

        // Clearing removes thumbnails left from the comment this recycled view showed before.
        holder.fl_images.removeAllViews();
        // Thumbnails are 60 dp squares with a 4 dp gap. Sizes are converted to pixels once for
        // each bind.
        int size = ViewUtils.calculateDpToPx(60);
        int margin = ViewUtils.calculateDpToPx(4);
        for (final String url : comment.getImages()) {
            ImageView iv = new ImageView(context);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(size, size);
            // setMargins takes left, top, right, bottom, so each image gets a gap above it and to
            // its right only.
            lp.setMargins(0, margin, margin, 0);
            holder.fl_images.addView(iv, lp);
            // Loading starts after the view is added. ImageLoader fills the view when the image
            // arrives.
            imageLoader.displayImage(url, iv, MallApplication.displayImageOptions);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ImageShowerActivity.class);
                    // The URL is passed under the extra key "URL", the same string that is used
                    // here.
                    intent.putExtra("URL", url);
                    context.startActivity(intent);
                }
            });
        }
        return convertView;
    }

    final class ViewHolder {
        RoundImageView iv_head;
        TextView tv_username;
        TextView tv_date;
        RatingBar rb_score;
        TextView tv_content;
        FlowLayout fl_images;
    }
}
