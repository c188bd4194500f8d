package com.dorsavia.soa.util;

/**
 * Utils used for generating unique and random ids
 *
 */
@Deprecated
public abstract class RandomUtil extends com.dorsavia.util.RandomUtil {
}
