/*
 * Keeps a product's comment tab: the product, the type currently shown, a count per type, and a
 * separate paged ProductCommentList per type, so switching tabs keeps each tab's page and rows.
 * getCommentList and getCommentCount both take a CommentType, so a tab's list and count are read
 * with the same key. ProductComment and ProductCommentList are inner classes, created through a
 * CommentFragmentModel instance and holding a reference to it.
 */
package cn.lorlavik.tekismmall.model;

import java.util.EnumMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A product's comments: counts per type and one paged list per type.
 */
public class CommentFragmentModel {

	/** 评论类别; getType() is the server's type code 0..4 */
	public enum CommentType {
		/**
		 * The type code is the ordinal, so all is 0 and bad is 4; reordering or inserting
		 * constants changes the codes sent to the server.
		 */
		all, image, good, medium, bad;

		public int getType() {
			return ordinal();
		}
	}

	private long product;

	private CommentType type = CommentType.all;

	/**
	 * Filled with one list per constant by the constructor and never replaced, so getCommentList
	 * returns the same list object for a given non-null type every time.
	 */
	private Map<CommentType, ProductCommentList> lists = new EnumMap<CommentType, ProductCommentList>(CommentType.class);

	private int allCount;

	private int imageCount;

	private int goodCount;

	private int middleCount;

	private int badCount;

	public CommentFragmentModel() {
		for (CommentType t : CommentType.values()) {
			lists.put(t, new ProductCommentList());
		}
	}

	public ProductCommentList getCommentList(CommentType type) {
		return lists.get(type);
	}

	/**
	 * Maps each type to its counter: medium reads middleCount and all falls to the default branch.
	 * A null type makes the switch throw NullPointerException.
	 */
	public int getCommentCount(CommentType type) {
		switch (type) {
		case image: return imageCount;
		case good: return goodCount;
		case medium: return middleCount;
		case bad: return badCount;
		default: return allCount;
		}
	}

	public long getProduct() { return product; }
	public void setProduct(long product) { this.product = product; }

	public CommentType getType() { return type; }
	public void setType(CommentType type) { this.type = type; }

	public int getAllCount() { return allCount; }
	public void setAllCount(int allCount) { this.allCount = allCount; }

	public int getImageCount() { return imageCount; }
	public void setImageCount(int imageCount) { this.imageCount = imageCount; }

	public int getGoodCount() { return goodCount; }
	public void setGoodCount(int goodCount) { this.goodCount = goodCount; }

	public int getMiddleCount() { return middleCount; }
	public void setMiddleCount(int middleCount) { this.middleCount = middleCount; }

	public int getBadCount() { return badCount; }
	public void setBadCount(int badCount) { this.badCount = badCount; }

	/** 一条评论; socore (sic) is the score 20..100 */
	public class ProductComment {
		private int id;
		private String username;
		private String content;
		private String createDate;
		private int socore;
		private String head;
		private List<String> images = new LinkedList<String>();

		public void setId(int id) { this.id = id; }

		public String getUsername() { return username; }
		public void setUsername(String username) { this.username = username; }

		public String getContent() { return content; }
		public void setContent(String content) { this.content = content; }

		public String getCreateDate() { return createDate; }
		public void setCreateDate(String createDate) { this.createDate = createDate; }

		public int getSocore() { return socore; }
		public void setSocore(int socore) { this.socore = socore; }

		public String getHead() { return head; }
		public void setHead(String head) { this.head = head; }

		public List<String> getImages() { return images; }
	}

	/** 一类评论的分页列表, current from 1 */
	public class ProductCommentList {
		/**
		 * Each list starts at page 1 with 10 per page; pageCount is write-only here, and comments
		 * holds the rows loaded for this type.
		 */
		private int current = 1;
		private int pageSize = 10;
		private int pageCount;
		private List<ProductComment> comments = new LinkedList<ProductComment>();

		public int getCurrent() { return current; }
		public void setCurrent(int current) { this.current = current; }

		public int getPageSize() { return pageSize; }
		public void setPageSize(int pageSize) { this.pageSize = pageSize; }

		public void setPageCount(int pageCount) { this.pageCount = pageCount; }

		public List<ProductComment> getComments() { return comments; }
	}

}
