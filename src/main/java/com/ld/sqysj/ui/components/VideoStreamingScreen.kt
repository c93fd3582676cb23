package com.ld.sqysj.ui.components

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.view.KeyEvent
import android.view.Surface
import android.view.SurfaceView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.ld.sqysj.AudioDecoder
import com.ld.sqysj.ScrcpyCloudDiskActivity
import com.ld.sqysj.decoder.H264Decoder
import com.ld.sqysj.manager.TouchEventHandler
import com.ld.sqysj.network.WebSocketManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * 投屏画面：连接 [wsUrl] 的视频流，把触摸和按键发给云手机；悬浮球打开工具栏（按键、粘贴、线路、切换设备、退出）。
 * A new [wsUrl] (another route or device) ends the stream and opens the new one.
 */
@Composable
fun VideoStreamingScreen(
    wsUrl: String,
    nickName: String,
    deviceDesignation: String,
    userId: String,
    phoneId: String,
    currentRoute: String,
    routeOptions: List<String>,
    canSwitchPrevious: Boolean,
    canSwitchNext: Boolean,
    onRouteSelected: (String) -> Unit,
    onSwitchPrevious: () -> Unit,
    onSwitchNext: () -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val currentWsUrl by rememberUpdatedState(wsUrl)

    val webSocketManager = remember { WebSocketManager() }
    val surfaceRef = remember { mutableStateOf<Surface?>(null) }
    val touchEventHandler = remember { mutableStateOf<TouchEventHandler?>(null) }
    val decoderRef = remember { mutableStateOf<H264Decoder?>(null) }
    val audioDecoderRef = remember { mutableStateOf<AudioDecoder?>(null) }
    val activeStreamKey = remember { mutableStateOf<String?>(null) }
    val isConnected = remember { mutableStateOf(false) }
    val isVideoReady = remember { mutableStateOf(false) }
    val isLoading = remember { mutableStateOf(true) }
    val isDeviceExpired = remember { mutableStateOf(false) }
    val deviceExpiredMessage = remember { mutableStateOf("") }
    val countdown = remember { mutableStateOf(5) }
    val videoWidth = remember { mutableStateOf(0) }
    val videoHeight = remember { mutableStateOf(0) }
    val lastKnownAspectRatio = remember { mutableStateOf(9f / 16f) }
    val isVideoSizeReady = remember { mutableStateOf(false) }
    var isLandscape by remember { mutableStateOf(false) }
    var isFullScreenMode by remember { mutableStateOf(false) }
    var isLatencyDisplayEnabled by remember { mutableStateOf(true) }
    var latency by remember { mutableStateOf(0) }
    var isToolbarVisible by remember { mutableStateOf(false) }
    var isSwitchPanelVisible by remember { mutableStateOf(false) }

    // Manual stops (exit) leave no loading state behind.
    val resetStreamState: (Boolean) -> Unit = remember {
        { isManualStop ->
            touchEventHandler.value?.stopLatencyMeasurement()
            webSocketManager.disconnect()
            decoderRef.value?.release()
            decoderRef.value = null
            audioDecoderRef.value?.dispose()
            audioDecoderRef.value = null
            isConnected.value = false
            isVideoReady.value = false
            isLoading.value = !isManualStop
        }
    }

    val connectToStream: () -> Unit = remember {
        {
            surfaceRef.value?.let { surface ->
                val streamKey = UUID.randomUUID().toString()
                // Set before connecting, so that this stream's callbacks are not taken as stale.
                activeStreamKey.value = streamKey
                isLoading.value = true
                isVideoReady.value = false
                val decoder = H264Decoder(
                    surface,
                    onOrientationChanged = { landscape ->
                        scope.launch {
                            isLandscape = landscape
                            applyOrientationChange(context, landscape)
                        }
                    },
                    onResolutionChanged = ResolutionChangeListener(
                        touchEventHandler, videoWidth, videoHeight, lastKnownAspectRatio, isVideoSizeReady
                    ),
                    onNewFrame = FirstFrameListener(touchEventHandler, isVideoReady, isLoading),
                    onDecoderInfo = DecoderNameListener(touchEventHandler)
                )
                // Started first: frames that arrive before start are dropped.
                decoder.start()
                decoderRef.value = decoder
                val audioDecoder = AudioDecoder()
                audioDecoderRef.value = audioDecoder
                webSocketManager.connectWithFullUrl(
                    currentWsUrl, decoder, audioDecoder, scope,
                    ConnectionStateListener(
                        streamKey, context, decoderRef, audioDecoderRef, activeStreamKey, isConnected,
                        touchEventHandler, isVideoReady, isLoading
                    )
                )
            }
        }
    }

    val exit: () -> Unit = {
        resetStreamState(true)
        (context as? Activity)?.finish()
    }

    DisposableEffect(lifecycleOwner) {
        val observer = VideoStreamingLifecycleObserver(
            connectToStream, resetStreamState, webSocketManager, surfaceRef, activeStreamKey, touchEventHandler
        )
        lifecycleOwner.lifecycle.addObserver(observer)
        VideoStreamingDisposer(
            lifecycleOwner, observer, resetStreamState, webSocketManager, touchEventHandler, surfaceRef, activeStreamKey
        )
    }

    // ON_START comes before the surface exists, so the stream opens here once it does, and again
    // for each new address.
    LaunchedEffect(surfaceRef.value, wsUrl) {
        if (surfaceRef.value != null) {
            if (activeStreamKey.value != null) resetStreamState(false)
            connectToStream()
        }
    }

    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
        AndroidView(
            factory = { viewContext ->
                SurfaceView(viewContext).apply {
                    holder.addCallback(
                        VideoStreamingSurfaceCallback(
                            this, webSocketManager, surfaceRef, touchEventHandler, isDeviceExpired,
                            deviceExpiredMessage, resetStreamState, activeStreamKey
                        )
                    )
                }
            },
            // The view must be exactly the picture: touches are scaled from its size to the stream's.
            modifier = if (isFullScreenMode) Modifier.fillMaxSize() else Modifier.aspectRatio(lastKnownAspectRatio.value)
        )

        if (isLoading.value) Text("连接中…", color = Color.White)

        FloatingControlBall(
            touchEventHandler = touchEventHandler.value,
            streamKey = activeStreamKey.value,
            isLatencyDisplayEnabled = isLatencyDisplayEnabled,
            onLatencyUpdate = { latency = it },
            onClick = {
                isSwitchPanelVisible = false
                isToolbarVisible = true
            }
        )

        if (isSwitchPanelVisible) {
            Row(
                Modifier.align(Alignment.BottomCenter).padding(24.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                Button(onClick = { isSwitchPanelVisible = false; onSwitchPrevious() }, enabled = canSwitchPrevious) {
                    Text("上一台")
                }
                Button(onClick = { isSwitchPanelVisible = false; onSwitchNext() }, enabled = canSwitchNext) {
                    Text("下一台")
                }
            }
        }

        if (isToolbarVisible) {
            ToolbarOverlay(
                isLandscape = isLandscape,
                deviceName = nickName.ifBlank { deviceDesignation },
                latency = latency,
                isFullScreenMode = isFullScreenMode,
                isLatencyDisplayEnabled = isLatencyDisplayEnabled,
                currentRouteName = currentRoute,
                availableRoutes = routeOptions,
                onRouteSelected = {
                    isToolbarVisible = false
                    onRouteSelected(it)
                },
                onDismiss = { isToolbarVisible = false },
                onBack = { touchEventHandler.value?.sendKeyEvent(KeyEvent.KEYCODE_BACK) },
                onHome = { touchEventHandler.value?.sendKeyEvent(KeyEvent.KEYCODE_HOME) },
                onRecent = { touchEventHandler.value?.sendKeyEvent(KeyEvent.KEYCODE_APP_SWITCH) },
                onPaste = {
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val text = clipboard.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.text?.toString()
                    if (!text.isNullOrEmpty()) touchEventHandler.value?.setRemoteClipboardContent(text)
                },
                onLatencyDisplayToggle = { isLatencyDisplayEnabled = !isLatencyDisplayEnabled },
                onUpload = { ScrcpyCloudDiskActivity.startActivity(context, userId, phoneId) },
                onModeToggle = { isFullScreenMode = !isFullScreenMode },
                onSwitchDevice = {
                    isToolbarVisible = false
                    isSwitchPanelVisible = true
                },
                onExit = exit,
            )
        }

        if (isDeviceExpired.value) {
            // Dismissing does nothing: the dialog only exits the screen, by its button or at the end
            // of the countdown.
            LaunchedEffect(Unit) {
                while (countdown.value > 0) {
                    delay(1000)
                    countdown.value--
                }
                exit()
            }
            AlertDialog(
                onDismissRequest = DeviceExpiredDismissAction,
                title = { Text("设备已过期") },
                text = { Text(deviceExpiredMessage.value) },
                confirmButton = {
                    Button(onClick = exit) {
                        with(DeviceExpiredButtonLabel(countdown)) { Label() }
                    }
                }
            )
        }
    }
}
