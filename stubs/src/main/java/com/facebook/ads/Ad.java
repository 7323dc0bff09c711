// Stand-in for the Facebook Audience Network SDK (served by no registry here): no ad network, every load answers no-fill.
package com.facebook.ads;

public interface Ad {
}
