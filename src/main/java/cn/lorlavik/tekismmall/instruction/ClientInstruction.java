/*
 * Base for instructions built from URI strings. parse hands the URI to ClientInstructionUtils,
 * which picks the subclass by authority, and attaches the URI so subclasses can read its path
 * through getParts. parse returns null when no subclass matches.
 */
package cn.lorlavik.tekismmall.instruction;

import android.net.Uri;
import android.util.Log;

import java.io.Serializable;

/**
 * 客户端指令抽象类
 */
public abstract class ClientInstruction implements Instruction, Serializable {
	
	private final static String TAG = ClientInstruction.class.getSimpleName();

	private Uri uri;

	public static ClientInstruction parse(String clientInsString) {
		ClientInstruction clientIns = null;
		try{
			Uri uri = Uri.parse(clientInsString);
			if (uri != null) {
				clientIns = ClientInstructionUtils.createInstruction(uri);
				if (clientIns != null) {
					clientIns.setUri(uri);
				}
			}
		}catch(Exception e){
			Log.e(TAG,"指令格式不对："+clientInsString);
			throw e;
		}
		
		return clientIns;
	}
	
	public String[] getParts(){
		if (uri == null) {
			return new String[0];
		}
		String path = uri.getPath();
		if("".equals(path) || "/".equals(path)){
			return new String[0];
		}
		// Drops the leading slash and splits, so /add/12/3 gives add, 12, 3; split also drops
		// trailing empty segments.
		return path.substring(1).split("/");
	}

	public Uri getUri() {
		return uri;
	}

	public void setUri(Uri uri) {
		this.uri = uri;
	}

}
