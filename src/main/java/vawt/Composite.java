package vawt;

/** маркер правила наложения */
public interface Composite {}
