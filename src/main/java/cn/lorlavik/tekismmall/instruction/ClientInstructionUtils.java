/*
 * Maps an instruction URI to a new, empty instruction object by scheme and authority; the caller
 * sets the URI afterwards.
 */
package cn.lorlavik.tekismmall.instruction;

import android.net.Uri;

/**
 * 客户端指令工具类
 */
public final class ClientInstructionUtils {

	protected final static String INSTRUCTION_SCHEME = "lorlavik";

	public static ClientInstruction createInstruction(Uri uri) {
		ClientInstruction instruction = null;
		try {
			// Any other scheme returns null without a lookup.
			if (INSTRUCTION_SCHEME.equals(uri.getScheme())) {
				// valueOf matches the authority against constant names. An unknown authority
				// throws IllegalArgumentException and a missing one throws NullPointerException;
				// both are caught below, so the method returns null.
				IntAuthority authority = IntAuthority.valueOf(uri
						.getAuthority());
				switch (authority) {
				case login:
					instruction = new LoginInstruction();
					break;
				case register:
					instruction = new RegisterInstruction();
					break;
				case product:
					instruction = new ProductInstruction();
					break;
				case my:
					instruction = new MyCenterInstruction();
					break;
				case cart:
					instruction = new CartInstruction();
					break;
				}
			}
		} catch (Exception e) {
			instruction = null;
		}
		return instruction;
	}

	enum IntAuthority {
		login("login"), register("register"), product("product"), my(
				"my"), cart("cart");
		private final String authority;

		IntAuthority(String authority) {
			this.authority = authority;
		}

		public String authority() {
			return this.authority;
		}
	}
}
