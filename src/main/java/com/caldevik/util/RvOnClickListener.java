/*
 * A one-method callback for the position of a tapped item, so a lambda or method reference can
 * implement it.
 */
package com.caldevik.util;

public interface RvOnClickListener {
    void onItemClick(int position);
}
