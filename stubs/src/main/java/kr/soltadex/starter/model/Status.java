package kr.soltadex.starter.model;

/** Stand-in for the in-house library (not here): only what the coupon services call. */
public enum Status {
    SUCCESS, FAILED
}
