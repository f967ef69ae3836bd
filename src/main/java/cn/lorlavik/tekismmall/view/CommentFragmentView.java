/*
 * Fills a product comment panel from the fragment's comment model. It shows five tab counts,
 * colors the tab for the model's current type, and binds that type's loaded comments to a
 * load-more list. When the current type has comments on record but none loaded, it shows the
 * progress bar, asks the fragment to load, and stops, leaving the counts and list as they were.
 * The list's load-more callback advances the page number and asks the fragment to load again, and
 * endLoadData hides the progress bar that beginLoadData shows.
 */
package cn.lorlavik.tekismmall.view;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.activity.ProductDetailActivity;
import cn.lorlavik.tekismmall.adapter.ProductCommentAdapter;
import cn.lorlavik.tekismmall.fragment.CommentFragment;
import cn.lorlavik.tekismmall.model.CommentFragmentModel;

public class CommentFragmentView {

	private ProductDetailActivity activity;
	private CommentFragment fragment;
	private View container;
	private View progressBar;

	public CommentFragmentView(ProductDetailActivity activity, CommentFragment fragment, View view) {
		this.activity = activity;
		this.fragment = fragment;
		this.container = view;

		progressBar = view.findViewById(R.id.frame_progressbar);
	}

	/**
	 * The tab getters look their view up in the container on every call and return null if the
	 * layout lacks the id.
	 */
	public View getAllCommentButton() {
		return container.findViewById(R.id.ll_allcomment);
	}

	public View getImageCommentButton() {
		return container.findViewById(R.id.ll_drawable);
	}

	public View getGoodCommentButton() {
		return container.findViewById(R.id.ll_goodcomment);
	}

	public View getMediumCommentButton() {
		return container.findViewById(R.id.ll_centrecomment);
	}

	public View getBadCommentButton() {
		return container.findViewById(R.id.ll_badcomment);
	}

	public void showCommentData() {
		final CommentFragmentModel model = fragment.getCommentModel();
		final CommentFragmentModel.ProductCommentList list = model.getCommentList(model.getType());
		int totalCount = model.getCommentCount(model.getType());
		// An empty list with a positive count means this type has not been fetched yet, so
		// returning here skips the count labels, tab colors and list binding on this pass.
		if (list.getComments().isEmpty() && totalCount > 0) {
			this.beginLoadData();
			fragment.loadProductComment();
			return;
		}

		TextView tv_num1 = (TextView) container.findViewById(R.id.tv_num1);
		TextView tv_num2 = (TextView) container.findViewById(R.id.tv_num2);
		TextView tv_num3 = (TextView) container.findViewById(R.id.tv_num3);
		TextView tv_num4 = (TextView) container.findViewById(R.id.tv_num4);
		TextView tv_num5 = (TextView) container.findViewById(R.id.tv_num5);

		tv_num1.setText(model.getAllCount() + "");
		tv_num2.setText(model.getImageCount() + "");
		tv_num3.setText(model.getGoodCount() + "");
		tv_num4.setText(model.getMiddleCount() + "");
		tv_num5.setText(model.getBadCount() + "");

		showSelectedType(model.getType());

		// A total of zero with an empty list reaches here and shows the empty-state view instead
		// of the list.
		if (list.getComments().isEmpty()) {
			this.showNoData(true);
		} else {
			this.showNoData(false);
			CustomizedListView lv_comments = (CustomizedListView) container.findViewById(R.id.lv_comments);

			// A new adapter is built on every call over the list's current comments.
			lv_comments.setAdapter(new ProductCommentAdapter(activity, list.getComments()));
			lv_comments.setOnLoadMoreDateListener(new CustomizedListView.OnLoadMoreDataListener() {

				@Override
				public void onLoadMore() {
					// Bumps the list's page counter, for example from 1 to 2, before asking the
					// fragment to load.
					list.setCurrent(list.getCurrent() + 1);
					fragment.loadProductComment();
				}

			});
			// Clears the list's loading flag and hides its footer, so reaching the bottom again
			// can fire another load.
			lv_comments.loadComplete();

			// With 20 of 20 comments loaded, the footer and scroll trigger are removed. With 10 of
			// 25 they stay, allowing another page.
			if (list.getComments().size() >= totalCount)
				lv_comments.setNoMoreData(true);
			else
				lv_comments.setNoMoreData(false);
		}
	}

	/**
	 * Shown while a comment load is in progress. endLoadData hides it again with GONE, so it then
	 * takes no space.
	 */
	public void beginLoadData() {
		progressBar.setVisibility(View.VISIBLE);
	}

	public void endLoadData() {
		progressBar.setVisibility(View.GONE);
	}

	public void showNoData(boolean b) {
		final View noData = container.findViewById(R.id.no_data);
		if (b)
			noData.setVisibility(View.VISIBLE);
		else
			noData.setVisibility(View.GONE);

	}

	/**
	 * type must not be null, since a switch on a null enum throws NullPointerException.
	 */
	public void showSelectedType(CommentFragmentModel.CommentType type) {

		TextView tv_allcomment = (TextView) container.findViewById(R.id.tv_allcomment);
		TextView tv_num1 = (TextView) container.findViewById(R.id.tv_num1);
		TextView tv_drawable = (TextView) container.findViewById(R.id.tv_drawable);
		TextView tv_num2 = (TextView) container.findViewById(R.id.tv_num2);
		TextView tv_goodcomment = (TextView) container.findViewById(R.id.tv_goodcomment);
		TextView tv_num3 = (TextView) container.findViewById(R.id.tv_num3);
		TextView tv_centrecomment = (TextView) container.findViewById(R.id.tv_centrecomment);
		TextView tv_num4 = (TextView) container.findViewById(R.id.tv_num4);
		TextView tv_badcomment = (TextView) container.findViewById(R.id.tv_badcomment);
		TextView tv_num5 = (TextView) container.findViewById(R.id.tv_num5);

		// The selected tab's label and count turn red, and every other pair is black.
		int selectedColor = Color.parseColor("#f4222c");
		int normalColor = Color.parseColor("#000000");

		switch (type) {
			case good:
				tv_allcomment.setTextColor(normalColor);
				tv_num1.setTextColor(normalColor);
				tv_drawable.setTextColor(normalColor);
				tv_num2.setTextColor(normalColor);
				tv_goodcomment.setTextColor(selectedColor);
				tv_num3.setTextColor(selectedColor);
				tv_centrecomment.setTextColor(normalColor);
				tv_num4.setTextColor(normalColor);
				tv_badcomment.setTextColor(normalColor);
				tv_num5.setTextColor(normalColor);
				break;

			case image:
				tv_allcomment.setTextColor(normalColor);
				tv_num1.setTextColor(normalColor);
				tv_drawable.setTextColor(selectedColor);
				tv_num2.setTextColor(selectedColor);
				tv_goodcomment.setTextColor(normalColor);
				tv_num3.setTextColor(normalColor);
				tv_centrecomment.setTextColor(normalColor);
				tv_num4.setTextColor(normalColor);
				tv_badcomment.setTextColor(normalColor);
				tv_num5.setTextColor(normalColor);
				break;

			case medium:
				tv_allcomment.setTextColor(normalColor);
				tv_num1.setTextColor(normalColor);
				tv_drawable.setTextColor(normalColor);
				tv_num2.setTextColor(normalColor);
				tv_goodcomment.setTextColor(normalColor);
				tv_num3.setTextColor(normalColor);
				tv_centrecomment.setTextColor(selectedColor);
				tv_num4.setTextColor(selectedColor);
				tv_badcomment.setTextColor(normalColor);
				tv_num5.setTextColor(normalColor);
				break;

			case bad:
				tv_allcomment.setTextColor(normalColor);
				tv_num1.setTextColor(normalColor);
				tv_drawable.setTextColor(normalColor);
				tv_num2.setTextColor(normalColor);
				tv_goodcomment.setTextColor(normalColor);
				tv_num3.setTextColor(normalColor);
				tv_centrecomment.setTextColor(normalColor);
				tv_num4.setTextColor(normalColor);
				tv_badcomment.setTextColor(selectedColor);
				tv_num5.setTextColor(selectedColor);
				break;

			// Any type other than good, image, medium or bad lands here and highlights the first
			// pair, the all-comments tab.
			default:
				tv_allcomment.setTextColor(selectedColor);
				tv_num1.setTextColor(selectedColor);
				tv_drawable.setTextColor(normalColor);
				tv_num2.setTextColor(normalColor);
				tv_goodcomment.setTextColor(normalColor);
				tv_num3.setTextColor(normalColor);
				tv_centrecomment.setTextColor(normalColor);
				tv_num4.setTextColor(normalColor);
				tv_badcomment.setTextColor(normalColor);
				tv_num5.setTextColor(normalColor);
				break;
		}
	}

}
