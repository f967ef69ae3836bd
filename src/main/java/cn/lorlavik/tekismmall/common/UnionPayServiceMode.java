/*
 * Maps each UnionPay mode, test or online, to the code string that mode() returns.
 */
package cn.lorlavik.tekismmall.common;

public enum UnionPayServiceMode {
    TEST("01"),
    ONLINE("00")
    ;

    private final String mode;

    private UnionPayServiceMode(String mode){
        this.mode = mode;
    }

    public String mode(){
        return mode;
    }
}
