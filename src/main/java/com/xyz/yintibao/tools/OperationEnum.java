package com.xyz.yintibao.tools;

/**
 * Marker interface of the image module.
 */
public interface OperationEnum {
}
