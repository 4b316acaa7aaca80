// Page script: WebTab injects it into every page, and AppGlobals.pageFinishedScript calls
// clipglider_report_gamepad() when a page has finished loading.
var clipglider_payloadHint = null;

function on_clipglider_settings_updated(msg) {
   if (msg.action === 'set_payloadHint') {
      clipglider_payloadHint = msg.payloadHint;
   }
}

// tells the app through the Android bridge whether a gamepad is connected
function clipglider_report_gamepad() {
   var pads = navigator.getGamepads ? Array.prototype.slice.call(navigator.getGamepads()) : [];
   var connected = pads.some(function (pad) { return pad != null; });
   Android.postMessage('clipglider://bridge?action=gamepad-availability-changed&tourl=' + (connected ? 1 : 0));
}

window.addEventListener('gamepadconnected', clipglider_report_gamepad);
window.addEventListener('gamepaddisconnected', clipglider_report_gamepad);
