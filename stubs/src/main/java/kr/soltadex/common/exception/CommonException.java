package kr.soltadex.common.exception;

/** Stand-in for the in-house library (not here): only what the coupon services call. */
public class CommonException extends RuntimeException {
    private final String code;

    public CommonException(String msg) {
        super(msg);
        this.code = "-1";
    }

    public String getCode() {
        return code;
    }
}
