/*
 * Implements twelve single-method callback interfaces in one class, and each method forwards to
 * the stored target after casting it to the type that callback needs. Only onLine,
 * onTouchExplorationStateChanged and run read kind, which picks between two target types there;
 * every other method ignores it. An instance is therefore usable only for callbacks whose cast
 * fits its target, and a mismatched target makes the cast throw ClassCastException. The longest
 * paths are onLine, which reacts to tunnel process output by starting or stopping the socks
 * listener, and post_dispatch, which gathers connection settings from the client screen and
 * submits them.
 */
package unnamed

import android.animation.Animator
import android.content.ClipData
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.InputType
import android.view.View

import androidx.constraintlayout.core.motion.utils.Easing
import androidx.constraintlayout.core.state.Interpolator
import androidx.core.app.SharedElementCallback
import androidx.core.view.ContentInfoCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityManagerCompat
import androidx.core.view.accessibility.AccessibilityViewCommand
import androidx.core.view.inputmethod.InputConnectionCompat
import androidx.core.view.inputmethod.InputContentInfoCompat

import app.tunnel.ssh2.R

import com.airbnb.lottie.network.LottieNetworkCacheProvider
import com.github.angads25.toggle.interfaces.OnToggledListener
import com.github.angads25.toggle.model.ToggleableView
import com.google.android.material.animation.AnimatableView
import com.google.android.material.bottomsheet.BottomSheetDragHandleView
import com.google.android.material.canvas.CanvasCompat
import com.google.android.material.carousel.MaskableFrameLayout
import com.google.android.material.navigation.NavigationView
import com.google.android.material.search.SearchBar
import com.eltatia.tunnel.activities.OpenVPNClient
import com.eltatia.tunnel.activities.OpenVPNClientBase
import com.eltatia.tunnel.service.SocksDNSService
import com.eltatia.tunnel.service.TunnelManagerHelper
import com.eltatia.tunnel.thread.DNSTunnelThread
import com.eltatia.tunnel.thread.StreamGobbler
import com.eltatia.tunnel.thread.UDPTunnelThread
import com.eltatia.tunnel.wifi.MainActivityWifi
import com.eltatia.tunnel.wifi.ProxyService

import de.blinkt.openvpn.core.TkLogStatus

import java.io.File
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.Locale
import java.util.Objects

import net.openvpn.openvpn.ClientAPI_ConnectionInfo
import net.openvpn.openvpn.SpinUtil

import okhttp3.Call
import okhttp3.EventListener

/**
 * The kind values that are checked are 11 (DNSTunnelThread in onLine), 7 (SearchBar in
 * onTouchExplorationStateChanged) and 5 (MaskableFrameLayout in run); any other value selects the
 * alternative type in each of those methods.
 */
class MultiCallbackAdapter (
  @JvmField val kind : Int,
  @JvmField val target : Any
)
  : Interpolator,
    SharedElementCallback.OnSharedElementsReadyListener,
    InputConnectionCompat.OnCommitContentListener,
    LottieNetworkCacheProvider, AccessibilityViewCommand, CanvasCompat.CanvasOperation,
    AccessibilityManagerCompat.TouchExplorationStateChangeListener,
    AnimatableView.Listener,
    OpenVPNClientBase.EpkiPost, StreamGobbler.OnLineListener,
    OnToggledListener,
    EventListener.Factory {

  /**
   * Every call gets the same target instance back as its listener.
   */
  override fun create (call : Call) = target as EventListener

  /**
   * Network cache files go in a fixed subfolder of the target context's cache directory.
   */
  override fun getCacheDir() = File((target as Context).cacheDir, "lottie_network_cache")

  /**
   * The target string names the easing curve; input is widened to double for the curve and the
   * result narrowed back to float.
   */
  override fun getInterpolation (input : Float) =
    Easing.getInterpolator(target as String).get(input.toDouble()).toFloat()

  /**
   * Starting the target animator again when the animation ends makes it loop.
   */
  override fun onAnimationEnd() = (target as Animator).start()

  /**
   * Returns true only when the view consumed all content: performReceiveContent returns the
   * unconsumed remainder, and null means nothing is left.
   */
  override fun onCommitContent (
    inputContentInfo : InputContentInfoCompat,
    flags            : Int,
    opts             : Bundle?
  ) = run {
    // Shadowing lets the extras be replaced by a copy, so the caller's bundle is never modified.
    var opts = opts
    val view =  target as View
    val sdkVersion = Build.VERSION.SDK_INT

    // On API 25 and above with the read-grant flag set, URI permission is requested first; if the
    // request throws, the content is refused with false.
    if (sdkVersion >= Build.VERSION_CODES.N_MR1 && (flags and InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
      try {
        inputContentInfo.requestPermission()
      }
      catch (e : Exception) { return@run false }
      // The unwrapped platform object is stored in a fresh or copied bundle under the androidx
      // extra key so the receiver can reach it.
      val inputContentInfoObj = inputContentInfo.unwrap() as Parcelable?
      opts = if (opts == null) Bundle() else Bundle(opts)
      opts.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", inputContentInfoObj)
    }

    // The content URI is wrapped in ClipData carrying the input's description, then sent as
    // input-method content with the link URI and extras.
    ViewCompat.performReceiveContent(
      view,
      ClipData(inputContentInfo.description, ClipData.Item(inputContentInfo.contentUri))
        .let {
          ContentInfoCompat.Builder(it, ContentInfoCompat.SOURCE_INPUT_METHOD)
            .setLinkUri(inputContentInfo.linkUri)
            .setExtras(opts)
            .build()
        }
    ) == null
  }

  /**
   * Kind 11 handles DNS tunnel output; any other kind treats the line as UDP client output.
   */
  override fun onLine (line : String) {
    when (kind) {
      11 -> {
        (target as DNSTunnelThread).run {
          log("<b>DNS Tunnel: </b>$line")
          // The extra error line is logged only when the line mentions the resolver address, no
          // DNS public key is configured, and the tunnel is active.
          if (line.contains("address of UDP DNS resolver") && config.dnSpublicKey.isEmpty()) {
            if (TkLogStatus.isTunnelActive()) {
              log("<b>DNS Tunnel: </b> Connection error!")
            }
          }
        }
      }

      else -> {
        (target as UDPTunnelThread).run {
          // Branches are tried in order and the first match wins; for example "Reconnected to
          // server" lowercases to contain "connected" and takes this branch, not the reconnecting
          // one.
          if (line.lowercase(Locale.getDefault()).contains("connected")) {
            // On a failed lookup the socks listener is stopped and the thread interrupted, leaving
            // null, which makes requireNonNull throw NullPointerException out of onLine.
            val hostAddress =
              try { InetAddress.getByName(config.sshHost).hostAddress }
              catch (e : UnknownHostException) {
                UDPTunnelThread.socksListener.stopSocksOpenVPN()
                this.interrupt()
                null
              }
            Objects.requireNonNull(hostAddress)
            // The resolved host address is replaced by asterisks wherever it appears in the logged
            // line.
            logs("<b>UDP Client: </b>${line.replace(hostAddress!!, "******")}")

            UDPTunnelThread.socksListener.startSocksOpenVPN()
            SocksDNSService.startmanager()
          }
          else if (line.lowercase(Locale.getDefault()).contains("auth error")) {
            // Authentication failure logs, sets the failed state string, then stops both the socks
            // listener and the HTTP side.
            logs("<font color = #d50000>Failed to authenticate, username or password expired")
            TkLogStatus.updateStateString(
              "Authentication failed",
              context.getString(R.string.state_auth_failed)
            )
            UDPTunnelThread.socksListener.stopSocksOpenVPN()
            TunnelManagerHelper.stopSocksHttp(context)
          }
          else if (line.lowercase(Locale.getDefault()).contains("exiting")) {
            // Exit and unknown-command output get the same shutdown as an authentication failure,
            // without the log or state update.
            UDPTunnelThread.socksListener.stopSocksOpenVPN()
            TunnelManagerHelper.stopSocksHttp(context)
          }
          else if (line.lowercase(Locale.getDefault()).contains("unknown command")) {
            UDPTunnelThread.socksListener.stopSocksOpenVPN()
            TunnelManagerHelper.stopSocksHttp(context)
          }
          else if (line.lowercase(Locale.getDefault()).contains("reconnecting")) {
            // Reconnecting output restarts the socks listener and the manager, as a fresh
            // connection does.
            UDPTunnelThread.socksListener.startSocksOpenVPN()
            SocksDNSService.startmanager()
          }
          else if (line.lowercase(Locale.getDefault()).contains("network is unreachable")) {
            logs("Network is Unreachable!")
          }
          else if (line.lowercase(Locale.getDefault()).contains("out of retries")) {
            // Running out of retries ends the thread by interrupting it.
            logs("<b>UDP Client: </b>out of retries")
            this.interrupt()
          }
          else if (line.contains("[ERRO]")) {
            logs("<b>UDP Client: </b>$line")
            this.interrupt()
          }
        }
      }
    }
  }

  override fun onSharedElementsReady () {
    SharedElementDispatcher.onSharedElementsReady(
      this.target as android.app.SharedElementCallback.OnSharedElementsReadyListener
    )
  }

  /**
   * Switch handler for the hotspot proxy on the wifi screen.
   */
  override fun onSwitched (toggleableView : ToggleableView, isOn : Boolean) {
    (target as MainActivityWifi).run {
      val inetAddress     = getIPAddress(true)

      if (!inetAddress.trim { it <= ' ' }.startsWith("192.")) {
        Intent().apply {
          component = ComponentName("com.android.settings", "com.android.settings.TetherSettings")

          this@run.startActivity(this)
        }

        this@run.proxySwitch.setOn(false)
        // Turned on without a hotspot address: the proxy is not started.
        if (isOn) return@run
      }

      if (isOn) {
        // The typed port text is saved to preferences here, before portText is overwritten with
        // the "Port:" label below, so this order matters.
        Intent(this@run, ProxyService::class.java).apply {
          putExtra("h_port", port)
          preferences.edit().putString("h_port", portText.text.toString()).apply()
          this@run.startService(this)
        }

        addressText.visibility = View.VISIBLE
        portText.visibility = View.VISIBLE
        statusText.text = getString(R.string.proxy_is_running)
        addressText.text = "Address: ${getIPAddress(true)}"
        portText.text = "Port: $port"
        proxySwitch.setOn(true)
        mConfig.setEnableHotspot(true)
      }

      else {
        portText.text = ""
        this@run.stopService(Intent(this@run, ProxyService::class.java))
        statusText.text = getString(R.string.proxy_stopped)
        addressText.text = ""
        mConfig.setEnableHotspot(false)
      }
    }
  }

  /**
   * Kind 7 makes the search bar focusable in touch mode only while touch exploration is on.
   */
  override fun onTouchExplorationStateChanged (enabled : Boolean) {
    when (kind) {
      7 -> (target as SearchBar).isFocusableInTouchMode = enabled

      else -> {
        (target as EditTextHolder).run {
          // The test passes only when textView is non-null and its input type is TYPE_NULL; a null
          // textView gives null != TYPE_NULL, which is true, so the check fails.
          if ((textView?.inputType != InputType.TYPE_NULL) != true) {
            // Enabled touch exploration hides targetView from accessibility, and disabled exposes
            // it.
            val i = if (enabled) ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO else ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES

            ViewCompat.setImportantForAccessibility(targetView, i)
          }
        }
      }
    }
  }

  /**
   * Any command arguments are ignored; the result is whether the drag handle handled a click
   * action.
   */
  override fun perform (view : View, commandArguments : AccessibilityViewCommand.CommandArguments?) =
    (target as BottomSheetDragHandleView).performAccessibilityAction(android.view.accessibility.AccessibilityNodeInfo.ACTION_CLICK, null)

  /**
   * Builds a connect request from the client screen; the alias parameter is passed straight
   * through to submitConnectIntent.
   */
  override fun post_dispatch (epkiAlias : String) {
    (target as OpenVPNClient).run {
      // With the free-server setting on, the stored free credentials replace whatever is typed.
      val (username, pwd) =
        if (configUtil.enableFreeServer) Pair(
          configUtil.freeServerUsername,
          configUtil.freeServerPassword
        )
        else Pair(myusername.text.toString(), mypassword.text.toString())


      val profileName = getSelectedProfileName()
      // Proxy, server, private-key password and challenge response are each null whenever their
      // group is not visible.
      val proxyName = if (proxyGroup.visibility == View.VISIBLE) get_proxy_list()?.get_enabled(false) else null

      val server = if (serverGroup.visibility == View.VISIBLE) SpinUtil.get_spinner_selected_item(serverSpinner) else null


      val pk =
        if (pkPasswordGroup.visibility == View.VISIBLE) {
          val pk = pkPasswordField.text.toString()
          val pkSave = pkPasswordSaveBox.isChecked
          // The save flag is stored per profile, and the password is either stored or removed to
          // match it.
          prefUtil.set_boolean_by_profile(profileName, "pk_password_save", pkSave)

          if (pkSave) passwordUtil.set("pk", profileName, pk)
          else passwordUtil.remove("pk", profileName)

          pk
        } else null

      val response = if (challengeGroup.visibility == View.VISIBLE) responseField.text.toString() else null
      // Fields are cleared only after all their values have been read above.
      usernameField.setText("")
      pkPasswordField.setText("")
      passwordField.setText("")
      responseField.setText("")

      val vpnProtocol   = prefUtil.get_string("vpn_proto")
      val ipv6          = prefUtil.get_string("ipv6")
      val connTimeout   = prefUtil.get_string("conn_timeout")
      val compressionMode = prefUtil.get_string("compression_mode")
      // Traffic readouts are blanked and an empty connection info is shown before the new attempt
      // starts.
      lastPacketReceived.text = ""
      bytesIn.text = ""
      bytesOut.text = ""
      showConnectionInfo(ClientAPI_ConnectionInfo())
      submitConnectIntent(profileName, server, vpnProtocol, ipv6, connTimeout, username, pwd, false, pk, response, epkiAlias, compressionMode, proxyName, null, null, true, get_gui_version("net.openvpn.connect.android"))
    }
  }

  /**
   * Kind 5 draws the MaskableFrameLayout target; any other kind draws a NavigationView.
   */
  override fun run (canvas : Canvas) {
    when (kind) {
      5 -> (target as MaskableFrameLayout).draw(canvas)

      else -> (target as NavigationView).draw(canvas)
    }
  }
}
