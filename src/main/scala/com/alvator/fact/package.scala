/*
 * Declares the fact package object, which has no members.
 */
package com.alvator

package object fact {

}
