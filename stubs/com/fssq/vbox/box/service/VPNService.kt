// Stand-in for the VPN core service com.fssq.vbox.box.service.VPNService, which is not among these
// files (it lives in the app's VPN core): only the two state flags TimerWindow reads. The host
// sets them as the VPN comes up, connects and goes down.
package com.fssq.vbox.box.service

object VPNService {
    @Volatile
    var isRunning = false

    @Volatile
    var isConnected = false
}
