/*
 * Carries the member's profile fields between loading and display; every field has a plain getter
 * and setter, and nothing is validated here.
 */
package cn.lorlavik.tekismmall.model;

/**
 * The member profile. Id 0 means not loaded; head and mobile may be the text "null".
 */
public class MemberModel {

	private long id;

	private String username;

	private String nickName;

	/**
	 * Checking head or mobile against null alone is not enough; the literal text "null" must be
	 * treated as absent too.
	 */
	private String head;

	private String mobile;

	private String email;

	public long getId() { return id; }
	public void setId(long id) { this.id = id; }

	public String getUsername() { return username; }
	public void setUsername(String username) { this.username = username; }

	public String getNickName() { return nickName; }
	public void setNickName(String nickName) { this.nickName = nickName; }

	public String getHead() { return head; }
	public void setHead(String head) { this.head = head; }

	public String getMobile() { return mobile; }
	public void setMobile(String mobile) { this.mobile = mobile; }

	public String getEmail() { return email; }
	public void setEmail(String email) { this.email = email; }

}
