/*
 * Declares an empty final class with no members.
 */
package com.ralmetix;

public final class CustomReminderReceiverBackport {
}
