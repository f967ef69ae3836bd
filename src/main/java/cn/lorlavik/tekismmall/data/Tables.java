/*
 * Pairs each table's name, given by name(), with its create statement, returned by sql().
 */
package cn.lorlavik.tekismmall.data;

/**
 * 标识当前软件在使用的数据表定义
 */
public enum Tables {
	history("create table history(id integer primary key, key text, createDate num)"),
	;

	private final String def;

	private Tables(String define){
		this.def = define;
	}

	public String sql(){
		return def;
	}
}
