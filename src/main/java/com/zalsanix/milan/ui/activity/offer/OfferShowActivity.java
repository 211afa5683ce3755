package com.zalsanix.milan.ui.activity.offer;

/**
 * The offer screen started from locations and the coupon book; OfferShowActivitySuper holds it.
 */
public class OfferShowActivity extends OfferShowActivitySuper {
}
