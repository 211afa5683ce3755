/*
 * Lets sharing code call a screen's Facebook, Twitter and email share actions without knowing the
 * screen's class.
 */
package com.zalsanix.milan.api.interfaces;

/**
 * A screen that can share its content through the three share services.
 */
public interface IShareActivity {

    void shareViaFacebook();

    void shareViaTwitter();

    void shareViaEmail();
}
