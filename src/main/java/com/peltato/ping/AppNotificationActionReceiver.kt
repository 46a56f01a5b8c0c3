/*
 * Gives the Telnyx notification-action receiver a class in this app's package, inheriting all its
 * behavior unchanged.
 */
package com.peltato.ping

import com.telnyx.react_voice_commons.TelnyxNotificationActionReceiver

class AppNotificationActionReceiver : TelnyxNotificationActionReceiver()
