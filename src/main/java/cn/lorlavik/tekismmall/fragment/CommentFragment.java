/*
 * Fetches one page of product comments on a background thread and shows it, filtered by comment
 * type. onActivityCreated binds the product id into a fresh CommentFragmentModel, wires the five
 * filter buttons and starts loadCommentListTask. The task stores the per-type counts and collects
 * the rows in a local page. It then queues the page append and a result message on the handler,
 * which tells CommentFragmentView to stop loading and either draw the data or show the empty
 * state. The view reads data back through getCommentModel.
 */
package cn.lorlavik.tekismmall.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.activity.ProductDetailActivity;
import cn.lorlavik.tekismmall.entity.MallApplication;
import cn.lorlavik.tekismmall.model.CommentFragmentModel;
import cn.lorlavik.tekismmall.model.CommentFragmentModel.CommentType;
import cn.lorlavik.tekismmall.model.CommentFragmentModel.ProductComment;
import cn.lorlavik.tekismmall.model.CommentFragmentModel.ProductCommentList;
import cn.lorlavik.tekismmall.model.ProductDetailModel;
import cn.lorlavik.tekismmall.util.HttpUtils;
import cn.lorlavik.tekismmall.view.CommentFragmentView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品评论界面
 * 
 */
public class CommentFragment extends Fragment {
	private static final String TAG = CommentFragment.class.getSimpleName();

	// ui
	private CommentFragmentView ui;

	// data
	private ProductDetailModel productModel;
	private CommentFragmentModel commentModel = new CommentFragmentModel();

	/**
	 * Runs on the looper of the thread that built the fragment. what is the task's result code: 0
	 * draws the comments. Any other value shows the empty state and a toast: errCode from the
	 * server, 1 when errCode could not be read, or 2 for an empty reply.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			ui.endLoadData();
			if (msg.what == 0) {
				ui.showCommentData();
			} else {
				ui.showNoData(true);
				Toast.makeText(MallApplication.getAppContext(),
						"获取数据失败", Toast.LENGTH_SHORT).show();
			}
			super.handleMessage(msg);
		};
	};

	private Runnable loadCommentListTask = new Runnable() {
		public void run() {
			// Starts at 1 so a reply whose errCode cannot be read still counts as a failure.
			int resultCode = 1;
			CommentType type = commentModel.getType();
			// The list for the current type holds the paging state (current page number and page
			// size) that is sent as request parameters, and it later receives the parsed rows.
			final ProductCommentList commentList = commentModel
					.getCommentList(type);
			// Rows collect in a local list first, so they are not added to the shown list from
			// this thread.
			final List<ProductComment> page = new ArrayList<ProductComment>();
			// 设置请求参数
			Map<String, String> params = new HashMap<String, String>();
			params.put("pageNumber", "" + commentList.getCurrent());
			params.put("product_id", "" + commentModel.getProduct());
			params.put("type", type.getType() + "");
			params.put("pageSize", commentList.getPageSize() + "");

			String result = HttpUtils
					.post("https://api.shop.example/mall_v105/gateway.do?service=comment_query"
							, params, null);// 发送请求
			Log.d(TAG, String.valueOf(result));
			if (result != null && !"".equals(result)) {
				try {
					JSONObject json = new JSONObject(result);
					// Counts and rows are read only when errCode is 0.
					resultCode = json.getInt("errCode");
					if (resultCode == 0) {
						// 获取评论各类计数
						commentModel.setAllCount(json.getInt("allComments"));
						commentModel.setImageCount(json
								.getInt("imageComments"));
						commentModel.setGoodCount(json.getInt("goodCommnets"));
						commentModel.setMiddleCount(json
								.getInt("middleComments"));
						commentModel.setBadCount(json.getInt("badComments"));
						// 获取该评论类别对应的评论
						JSONArray comments = json.getJSONArray("comments");
						for (int i = 0; i < comments.length(); ++i) {
							JSONObject comment = comments.getJSONObject(i);
							// ProductComment is an inner class of the model, so each item is
							// created through the commentModel instance.
							ProductComment item = commentModel.new ProductComment();
							item.setId(comment.getInt("id"));
							item.setUsername(comment.getString("username"));
							item.setContent(comment.getString("content"));
							item.setCreateDate(comment.getString("createDate"));
							item.setSocore(comment.getInt("score"));
							item.setHead(comment.getString("memberHeadUrl"));
							// images is optional per comment; without it the item keeps the image
							// list it was created with.
							if (comment.has("images")) {
								JSONArray images = comment
										.getJSONArray("images");
								for (int j = 0; j < images.length(); ++j) {
									item.getImages().add(images.getString(j));
								}
							}

							page.add(item);
						}
						// The server's page count and size replace the local values, so the next
						// request sends the size the server reported.
						commentList.setPageCount(json.getInt("pageCount"));
						commentList.setPageSize(json.getInt("pageSize"));
					}
				} catch (JSONException e) {
					Log.e(TAG, "评论查询接口数据异常");
				}
			} else {
				resultCode = 2;
			}
			// The page joins the shown list on the main thread, which draws it.
			handler.post(new Runnable() {
				public void run() {
					commentList.getComments().addAll(page);
				}
			});
			// The append and this message go into the same handler queue in that order, so the
			// page is already in the list when handleMessage calls showCommentData. The append
			// runs even on failure, with an empty page.
			handler.sendMessage(handler.obtainMessage(resultCode));
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.activity_product_comment,
				container, false);
		// The cast requires the host to be a ProductDetailActivity; the view object is built from
		// it, this fragment and the inflated root.
		ProductDetailActivity activity = (ProductDetailActivity) getActivity();
		ui = new CommentFragmentView(activity, this, root);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// 绑定商品Model
		ProductDetailActivity activity = (ProductDetailActivity) getActivity();
		productModel = activity.getDataModel();

		// 初始化评论model;
		commentModel = new CommentFragmentModel();
		commentModel.setProduct(productModel.getId());

		Log.d(TAG, "此次加载评论数据属商品:" + productModel.getId());

		// Each filter button only switches the model's type and redraws from what the model
		// already holds; none of them starts a request here.
		ui.getAllCommentButton().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				commentModel.setType(CommentType.all);
				ui.showCommentData();
			}
		});

		ui.getImageCommentButton().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				commentModel.setType(CommentType.image);
				ui.showCommentData();
			}
		});

		ui.getGoodCommentButton().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				commentModel.setType(CommentType.good);
				ui.showCommentData();
			}
		});

		ui.getMediumCommentButton().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				commentModel.setType(CommentType.medium);
				ui.showCommentData();
			}
		});

		ui.getBadCommentButton().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				commentModel.setType(CommentType.bad);
				ui.showCommentData();
			}
		});

		loadProductComment();
	}

	/**
	 * 加载商品评论
	 */
	public void loadProductComment() {
		// Each call runs the same Runnable on a new thread and requests the page that the current
		// type's list reports as current.
		new Thread(loadCommentListTask).start();
	}

	/**
	 * 获取评论数据模型
	 */
	public CommentFragmentModel getCommentModel() {
		return commentModel;
	}
}
