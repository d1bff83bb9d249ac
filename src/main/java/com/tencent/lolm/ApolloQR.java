package com.tencent.lolm;

/**
 * The QR feature lgame registers first. Nothing in the app calls it beyond the lifecycle
 * callbacks every feature gets, and it needs none of them.
 */
public class ApolloQR extends lgameFeature {
}
