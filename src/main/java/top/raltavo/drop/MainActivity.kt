/*
 * Builds the main screen of the transfer app entirely in code and ties it to the ClientSession
 * held by the application. onCreate picks a TV or phone layout and builds the action buttons,
 * device list, selection label and progress bar. It then passes the launch intent to handleIntent,
 * which queues shared files or text, or joins a pair or room from a link. onStart registers
 * clientListener and connects, and onStop unregisters it and schedules an idle disconnect once no
 * screen is listening. Activity results from the file picker, folder picker and installer
 * permission feed back into the model or open a received file. Current dialogs are kept in fields
 * so a second copy is not stacked.
 */
package top.raltavo.drop

import android.app.Activity
import android.app.AlertDialog
import android.app.UiModeManager
import android.content.ClipData
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import java.util.Locale

import app.transfer.ClientEventListener
import app.transfer.ClientSession
import app.transfer.DialogChoiceListener
import app.transfer.DialogDismissListener
import app.transfer.JoinClickListener
import app.transfer.PairActionHandler
import app.transfer.Received
import app.transfer.RequestCancelListener
import app.transfer.SendOptionsAction
import app.transfer.SettingsClickHandler
import app.transfer.StoragePermissionClick
import app.transfer.ViewClickDelegate
import app.transfer.WindowInsetsPadder


class MainActivity : Activity() {
    lateinit var root: LinearLayout
    lateinit var devices: LinearLayout
    lateinit var connection: TextView
    lateinit var status: TextView
    lateinit var selection: TextView
    lateinit var progress: ProgressBar
    lateinit var cancel: Button
    lateinit var clear: Button
    lateinit var messagesButton: Button
    /**
     * Must be set before any button is built, because createButton reads it for text size, minimum
     * height and touch-mode focus; onCreate assigns it first for that reason.
     */
    @JvmField
    var tvLayout = false

    /**
     * Kept so showConnectDialog can dismiss an earlier connect dialog and showIncomingDialog can
     * see whether an offer dialog is already on screen.
     */
    @JvmField var connectDialog: AlertDialog? = null
    @JvmField var incomingDialog: AlertDialog? = null
    @JvmField var pendingSenderName: String? = null
    @JvmField var codeLabel: TextView? = null
    @JvmField var qrImage: ImageView? = null

    @JvmField var pendingInstallFile: Received? = null
    @JvmField var pendingText: String? = null

    @JvmField var lastUpdateTime = 0L
    @JvmField var lastBytes = 0L
    @JvmField var lastProgress = 0.0
    /**
     * Offer id waiting on the storage permission request; onRequestPermissionsResult consumes it
     * and resets it to null.
     */
    @JvmField
    var pendingDeviceId: String? = null

    /**
     * The same instance is added to model.listeners in onStart and removed in onStop, so it must
     * stay one stable object for the removal to match.
     */
    val clientListener = ClientEventListener(
        2,
        this,
        MainActivity::class.java,
        "onClientEvent",
        "onClientEvent(Ljava/lang/String;Lorg/json/JSONObject;)V",
    )

    val accentColor = Color.rgb(0x33, 0x67, 0xD6)
    val darkColor = Color.rgb(0x1F, 0x2F, 0x4C)

    /**
     * Converts dp to pixels and rounds to nearest by adding 0.5 before truncation, e.g. density
     * 2.75 gives dp(16) = 16 * 2.75 + 0.5 = 44.5, truncated to 44.
     */
    fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    fun createTextView(text: String, size: Int, bold: Boolean = false): TextView {
        return TextView(this).apply {
            this.text = text
            textSize = size.toFloat()
            setTextColor(darkColor)
            if (bold) {
                setTypeface(typeface, Typeface.BOLD)
            }
            setPadding(dp(4), dp(4), dp(4), dp(4))
        }
    }

    /**
     * Both the corner radius (16) and the stroke width are given in dp and converted, so borders
     * scale with screen density.
     */
    fun createRoundedDrawable(color: Int, strokeColor: Int, strokeWidth: Int): GradientDrawable {
        return GradientDrawable().apply {
            setColor(color)
            cornerRadius = dp(16).toFloat()
            setStroke(dp(strokeWidth), strokeColor)
        }
    }

    /**
     * Every button fills the parent's width and has three looks: focused (thick dark border),
     * pressed (accent border) and normal. Primary buttons use the accent fill; other buttons are
     * white.
     */
    fun createButton(text: String, isPrimary: Boolean, action: (View) -> Any?): Button {
        val background = if (isPrimary) accentColor else Color.WHITE
        val normalBorder = Color.rgb(210, 221, 242)
        return Button(this).apply {
            this.text = text
            isAllCaps = false
            textSize = if (tvLayout) 18f else 16f
            isFocusable = true
            // Only on TV can a button take focus in touch mode, so D-pad navigation works there
            // without changing phone tap behaviour.
            isFocusableInTouchMode = tvLayout
            minHeight = dp(if (tvLayout) 58 else 48)
            setTextColor(if (isPrimary) Color.WHITE else darkColor)
            setPadding(dp(14), dp(8), dp(14), dp(8))
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            setBackground(
                StateListDrawable().apply {
                    // StateListDrawable uses the first state that matches, so a button that is
                    // both focused and pressed shows the focused look.
                    addState(
                        intArrayOf(android.R.attr.state_focused),
                        createRoundedDrawable(
                            if (isPrimary) Color.rgb(28, 73, 172) else Color.rgb(209, 224, 255),
                            darkColor,
                            3,
                        ),
                    )
                    addState(
                        intArrayOf(android.R.attr.state_pressed),
                        createRoundedDrawable(
                            if (isPrimary) Color.rgb(28, 73, 172) else Color.rgb(209, 224, 255),
                            accentColor,
                            2,
                        ),
                    )
                    // An empty state set matches every state, so it has to be added last as the
                    // fallback or it would hide the states above.
                    addState(IntArray(0), createRoundedDrawable(background, normalBorder, 1))
                },
            )
            layoutParams = LinearLayout.LayoutParams(
                MATCH_PARENT,
                WRAP_CONTENT,
            ).apply { setMargins(dp(2), dp(3), dp(2), dp(3)) }
            setOnClickListener(ViewClickDelegate(action))
        }
    }

    /**
     * Read again on every access from the application's container, which makes this activity a
     * client of one shared model instead of the owner of its own.
     */
    val model: ClientSession
        get() = (application as DropApp).appContainer.value

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uiModeManager = getSystemService(UiModeManager::class.java)
        // The TV layout is on if the system is in television mode, the device declares leanback
        // support, or the user turned on the tv_layout preference.
        tvLayout = uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
            packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            model.prefs.getBoolean("tv_layout", false)
        requestedOrientation = if (tvLayout) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        // Draws behind the system bars and hides them; the insets listener set below pads the
        // scroll view so content is not covered when bars show on a swipe.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
        windowInsetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        val horizontalPadding = if (tvLayout) 26 else 16
        val scrollView = ScrollView(this).apply {
            isFillViewport = true
            setBackgroundColor(Color.rgb(241, 245, 253))
        }
        // Every section is stacked in this vertical layout inside the scroll view, so long device
        // lists scroll instead of being cut off.
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(horizontalPadding), dp(12), dp(horizontalPadding), dp(16))
        }
        scrollView.addView(root)
        ViewCompat.setOnApplyWindowInsetsListener(scrollView, WindowInsetsPadder(this, horizontalPadding))
        setContentView(scrollView)

        root.addView(
            LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(
                    ImageView(this@MainActivity).apply { setImageResource(R.drawable.drop_icon) },
                    LinearLayout.LayoutParams(dp(42), dp(42)).apply { marginEnd = dp(12) },
                )
                addView(
                    createTextView("ShareBox", if (tvLayout) 32 else 26, true),
                    LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f),
                )
                // Starts as "connecting"; onStart sets it to "online" or back to connecting from
                // model.connected.
                connection = createTextView("Подключение…", 15)
                addView(connection)
            },
        )

        val actionsLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
        }
        devices = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(
            LinearLayout(this).apply {
                // On TV the actions and the device list sit side by side with weights 1 and 1.15,
                // so the devices column is a little wider; on phones they stack vertically.
                orientation = if (tvLayout) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
                gravity = Gravity.TOP
                if (tvLayout) {
                    addView(
                        actionsLayout,
                        LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginEnd = dp(26) },
                    )
                    addView(devices, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.15f))
                } else {
                    addView(actionsLayout)
                    addView(devices)
                }
            },
        )

        actionsLayout.addView(
            createButton("Выбрать файлы", true, SettingsClickHandler(this, 5)),
        )
        actionsLayout.addView(
            createButton("Ввести текст", false, SettingsClickHandler(this, 6)),
        )
        actionsLayout.addView(
            LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(
                    createButton("Сопряжение", false, SettingsClickHandler(this@MainActivity, 7)),
                    LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f),
                )
                addView(
                    createButton("Комната", false, SettingsClickHandler(this@MainActivity, 8)),
                    LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f),
                )
            },
        )
        actionsLayout.addView(
            createButton("Полученные файлы", false, SettingsClickHandler(this, 9)),
        )
        messagesButton = createButton("Сообщения", false, SettingsClickHandler(this, 10))
        actionsLayout.addView(messagesButton)
        actionsLayout.addView(
            createButton("Настройки", false, SettingsClickHandler(this, 11)),
        )

        selection = createTextView("", 16)
        root.addView(selection)
        clear = createButton("Очистить выбор", false, SettingsClickHandler(this, 12))
        root.addView(clear)
        status = createTextView("", 16)
        root.addView(status)
        // The maximum of 1000 matches the scaling in updateProgress, giving tenth-of-a-percent
        // steps.
        progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 1000
            visibility = View.GONE
        }
        root.addView(progress)
        cancel = createButton("Отменить передачу", false, SettingsClickHandler(this, 0)).apply {
            visibility = View.GONE
        }
        root.addView(cancel)
        // Gives the first action button focus on TV so the D-pad has a starting point.
        if (tvLayout) actionsLayout.getChildAt(0).requestFocus()
        // Handles the intent only on a fresh start, so recreating the activity after a
        // configuration change does not resend the same share or rejoin the same link.
        if (savedInstanceState == null) {
            handleIntent(intent)
        }
    }

    public override fun onStart() {
        super.onStart()
        val client = model
        client.listeners.add(clientListener)
        client.inForeground = true
        // Cancels an idle disconnect posted by an earlier onStop, so coming back within the delay
        // keeps the connection open.
        client.mainHandler.removeCallbacks(client.retryRunnable)
        client.setForeground(true)
        connection.text = if (model.connected) "В сети" else "Подключение…"
        refreshDevices()
        updateSelectionLabel()
        showIncomingDialog()
    }

    public override fun onStop() {
        val client = model
        client.listeners.remove(clientListener)
        // If another listener is still registered, inForeground stays true and no disconnect is
        // scheduled.
        val empty = client.listeners.isEmpty()
        client.inForeground = !empty
        // Without any visible screen the connection is closed after a delay unless a transfer is running
        if (empty && client.activeId == null) {
            client.mainHandler.postDelayed(client.retryRunnable, 10000L)
        }
        super.onStop()
    }

    public override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of the intent see the newest one rather than
        // the launch intent.
        setIntent(intent)
        handleIntent(intent)
    }

    public override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, results: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, results)
        // Accepts the stored offer with true as the second argument once any result for this
        // request arrives, then clears the id so a later result cannot accept it twice.
        if (requestCode == STORAGE_PERMISSION_REQUEST) {
            pendingDeviceId?.let { model.acceptOffer(it, true) }
            pendingDeviceId = null
        }
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // A cancelled or empty pick also drops pendingText, so a text waiting on the picker
            // does not stay queued.
            PICK_FILES_REQUEST -> if (resultCode == RESULT_OK && data != null) {
                model.sendFiles(getShareUris(data))
            } else {
                pendingText = null
            }

            PICK_FOLDER_REQUEST -> {
                if (resultCode == RESULT_OK && data?.data != null) {
                    // Cannot fail here because the condition above already checked data.data for
                    // null.
                    val treeUri = checkNotNull(data.data)
                    // The folder is saved to prefs only if taking the persistable permission
                    // succeeds, since the write comes after that call inside the same block.
                    runCatching {
                        val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        contentResolver.takePersistableUriPermission(treeUri, flags)
                        (model.pairStore.config as SharedPreferences).edit().putString("folder", treeUri.toString()).apply()
                    }.onSuccess {
                        showToast("Каталог сохранения выбран.")
                    }.onFailure {
                        showToast("Не удалось получить постоянный доступ к каталогу.")
                    }
                }
            }

            INSTALL_PACKAGES_REQUEST -> {
                val received = pendingInstallFile
                pendingInstallFile = null
                // The package is opened only if the user actually allowed installs from this app;
                // on older API levels nothing happens after returning.
                if (received != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && packageManager.canRequestPackageInstalls()) {
                    openReceivedFile(received, "application/vnd.android.package-archive")
                }
            }
        }
    }

    fun handleIntent(intent: Intent) {
        when (intent.action) {
            Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE -> {
                val uris = getShareUris(intent)
                if (uris.isNotEmpty()) {
                    model.sendFiles(uris)
                } else {
                    // Plain text is sent only when the share carries no content URIs, so a share
                    // holding both files and text sends only the files.
                    intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()?.let { model.sendText(it) }
                }
            }

            Intent.ACTION_VIEW -> {
                val data = intent.data ?: return
                // Only https links with this exact host and path are acted on; any other VIEW
                // intent is ignored.
                if (data.scheme != "https" || data.host != "sharebox.example" || data.path != "/android/join/") {
                    return
                }
                // The pair key must be exactly six digits and the room id exactly five lowercase
                // letters; if a link carries both, both engine calls are made, pairing first.
                val code = data.getQueryParameter("pair_key")?.takeIf { it.matches(Regex("[0-9]{6}")) }
                if (code != null) {
                    model.callEngine("joinPair", code)
                }
                val room = data.getQueryParameter("room_id")?.takeIf { it.matches(Regex("[a-z]{5}")) }
                if (room != null) {
                    model.callEngine("joinRoom", room)
                }
            }
        }
    }

    /**
     * Collects URIs from the data field, every ClipData item and EXTRA_STREAM (one URI for SEND, a
     * list for SEND_MULTIPLE).
     */
    fun getShareUris(intent: Intent): List<Uri> {
        val uris = mutableListOf<Uri>()
        intent.data?.let(uris::add)
        intent.clipData?.let { clip ->
            for (item in 0 until clip.itemCount) {
                clip.getItemAt(item).uri?.let(uris::add)
            }
        }
        if (intent.action == Intent.ACTION_SEND) {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)?.let(uris::add)
        }
        if (intent.action == Intent.ACTION_SEND_MULTIPLE) {
            @Suppress("DEPRECATION")
            intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)?.let(uris::addAll)
        }
        return uris.filter { it.scheme == "content" }.distinct()
    }

    /**
     * With a null targetId the positive button reads "choose recipient" rather than "send";
     * DialogChoiceListener gets the input view, the target and mode 0.
     */
    fun showTextInputDialog(targetId: String?) {
        val input: TextView = EditText(this).apply {
            hint = "Введите текст или ссылку"
            minLines = 3
            maxLines = 8
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        }
        AlertDialog.Builder(this)
            .setTitle("Сообщение")
            .setView(input)
            .setPositiveButton(
                if (targetId == null) "Выбрать получателя" else "Отправить",
                DialogChoiceListener(this, input, targetId, 0),
            )
            .setNegativeButton("Назад", null)
            .show()
    }

    fun openFilePicker() {
        // Devices without a document picker throw when the activity starts; that is caught, any
        // queued text is dropped, and a toast is shown.
        runCatching {
            startActivityForResult(
                Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .setType("*/*")
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true),
                PICK_FILES_REQUEST,
            )
        }.onFailure {
            pendingText = null
            showToast("На этой прошивке нет системного выбора файлов.")
        }
    }

    fun refreshDevices() {
        // The list is rebuilt from scratch, so the focused device's id (kept in its view tag) is
        // saved and its new button refocused to keep the D-pad position.
        val focusedDeviceId = currentFocus?.tag as? String
        devices.removeAllViews()
        devices.addView(createTextView("Устройства", 20, true))
        if (model.peers.isEmpty()) {
            devices.addView(
                createTextView("Откройте ShareBox на втором устройстве или подключитесь по коду.", 16),
            )
        }
        for (peer in model.peers.values) {
            // Turns the peer's transport mode into a label; any unknown value, including null, is
            // shown as plain WebRTC.
            val mode = when (peer.mode) {
                "direct" -> "Прямой WebRTC"
                "wss-paired" -> "Шифрованный WSS · ключ проверен"
                "wss" -> "Шифрованный WSS"
                "turn" -> "WebRTC через TURN"
                else -> "WebRTC"
            }
            devices.addView(
                createButton("${peer.name}\n$mode", true, SendOptionsAction(this, peer, mode)).apply {
                    tag = peer.id
                },
            )
        }
        focusedDeviceId?.let { id ->
            devices.findViewWithTag<View>(id)?.requestFocus()
        }
    }

    fun updateSelectionLabel() {
        // A null pendingFiles counts as zero selected files.
        val files = model.pendingFiles?.length() ?: 0
        // The "preparing" state wins over a file selection, which wins over pending text; the
        // label is hidden when the text is empty.
        selection.text = when {
            model.sending -> "Подготовка файлов…"
            files > 0 -> "Выбрано файлов: $files. Выберите получателя."
            model.pendingText != null -> "Текст готов к отправке. Выберите получателя."
            else -> ""
        }
        selection.visibility = if (selection.text.isEmpty()) View.GONE else View.VISIBLE
        clear.visibility = if (files > 0 || model.pendingText != null) View.VISIBLE else View.GONE
        // Adds the message count in brackets when the log is not empty, e.g. 3 entries shows
        // "Сообщения (3)".
        messagesButton.text = if (model.messageLog.isEmpty()) "Сообщения" else "Сообщения (${model.messageLog.size})"
    }

    /**
     * Any earlier connect dialog is closed first, so only one is ever open and connectDialog
     * always points at the live one.
     */
    fun showConnectDialog(pairing: Boolean) {
        connectDialog?.dismiss()
        val message = createTextView(
            if (pairing) {
                "Введите код другого устройства или покажите свой QR-код."
            } else {
                "Введите код комнаты другого устройства или создайте свою."
            },
            16,
        )
        val codeInput = EditText(this).apply {
            hint = if (pairing) "Шесть цифр" else "Пять латинских букв"
            inputType = if (pairing) InputType.TYPE_CLASS_NUMBER else InputType.TYPE_CLASS_TEXT
            setSingleLine(true)
        }
        // Stored in fields, replacing the views from any previous dialog; the QR image stays
        // hidden until something makes it visible.
        codeLabel = createTextView("", 26, true).apply { gravity = Gravity.CENTER }
        qrImage = ImageView(this).apply {
            contentDescription = "QR-код"
            visibility = View.GONE
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), 0, dp(20), dp(10))
            addView(message)
            addView(codeInput)
            addView(codeLabel)
            addView(qrImage, LinearLayout.LayoutParams(dp(160), dp(160)).apply { gravity = Gravity.CENTER })
            addView(
                createButton(
                    if (pairing) "Показать мой код" else "Создать комнату",
                    false,
                    PairActionHandler(this@MainActivity, pairing),
                ),
            )
            // The "leave room" button appears only in room mode while a room id is set.
            if (!pairing && model.roomKey != null) {
                addView(createButton("Выйти из комнаты", false, SettingsClickHandler(this@MainActivity, 1)))
            }
        }
        // The positive button gets a null listener here and its real listener after show(), so a
        // failed join keeps the dialog open.
        val dialog = AlertDialog.Builder(this)
            .setTitle(if (pairing) "Сопряжение устройств" else "Временная комната")
            .setView(layout)
            .setPositiveButton("Подключиться", null)
            .setNegativeButton("Назад", null)
            .create()
        connectDialog = dialog
        dialog.setOnDismissListener(DialogDismissListener(this, 1))
        dialog.show()
        // Set after show() so that a click does not close the dialog by itself
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(JoinClickListener(codeInput, pairing, this))
    }

    /**
     * progress is a fraction from 0.0 to 1.0 scaled to the bar's 0 to 1000, e.g. 0.4567 becomes
     * 456 after truncation; the bar and cancel button become visible.
     */
    fun updateProgress(progress: Double, text: String) {
        status.text = text
        this.progress.progress = (progress * 1000).toInt()
        this.progress.visibility = View.VISIBLE
        cancel.visibility = View.VISIBLE
    }

    fun showIncomingDialog() {
        // Shows at most one offer at a time; a call while the dialog is up does nothing.
        if (incomingDialog?.isShowing == true) {
            return
        }
        // Only the first offer in the map is shown; with no offers the method returns without a
        // dialog.
        val offer = model.offers.values.firstOrNull() ?: return
        pendingSenderName = offer.offerId
        val size = formatSize(offer.offerBytes)
        val files = offer.offerFiles.take(MAX_VISIBLE_INCOMING_FILES)
        val formatted = files.joinToString(separator = "\n")
        // Lists at most seven names, e.g. ten files shows seven lines plus a line saying three
        // more.
        val extra = if (offer.offerFiles.size > MAX_VISIBLE_INCOMING_FILES) "\nЕщё файлов: ${offer.offerFiles.size - MAX_VISIBLE_INCOMING_FILES}" else ""
        incomingDialog = AlertDialog.Builder(this)
            .setTitle(offer.offerName)
            .setMessage("$formatted$extra\n\nРазмер передачи: $size")
            .setPositiveButton("Принять", StoragePermissionClick(this, offer, 0))
            .setNegativeButton("Отклонить", StoragePermissionClick(this, offer, 1))
            .setOnCancelListener(RequestCancelListener(this, offer))
            .create()
        incomingDialog?.setOnDismissListener(DialogDismissListener(this, 0))
        incomingDialog?.show()
    }

    /**
     * The URI comes from the pair store, and the ClipData plus the read-grant flag give the
     * opening app access to it.
     */
    fun openReceivedFile(received: Received, mime: String) {
        runCatching {
            val uri = model.pairStore.shareUri(received)
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, mime)
                .apply {
                    clipData = ClipData.newRawUri("ShareBox", uri)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                .also(::startActivity)
        }.onFailure {
            // Any failure, such as no matching activity, becomes a toast; for a package archive
            // the text points to the system installer instead.
            val message = if (mime == "application/vnd.android.package-archive") {
                "Системный установщик недоступен или заблокирован прошивкой."
            } else {
                "Нет приложения, которое может открыть этот файл."
            }
            showToast(message)
        }
    }

    fun showToast(message: String) {
        // Blank messages are skipped, so a toast is never shown empty.
        if (!message.isBlank()) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Request codes tell the results apart in onActivityResult and onRequestPermissionsResult;
     * MAX_VISIBLE_INCOMING_FILES caps the names listed in the offer dialog.
     */
    companion object {
        private const val PICK_FILES_REQUEST = 31
        const val PICK_FOLDER_REQUEST = 32
        const val INSTALL_PACKAGES_REQUEST = 33
        const val STORAGE_PERMISSION_REQUEST = 35
        private const val MAX_VISIBLE_INCOMING_FILES = 7

        /**
         * Uses decimal units with one decimal place and Russian formatting, e.g. 1_500_000 gives "1,5
         * МБ", 1500 gives "1,5 КБ", and 999 gives "999 Б".
         */
        @JvmStatic
        fun formatSize(bytes: Long): String {
            return when {
                bytes >= 1_000_000L -> String.format(Locale("ru"), "%.1f МБ", bytes / 1E6)
                bytes >= 1_000L -> String.format(Locale("ru"), "%.1f КБ", bytes / 1000.0)
                else -> "$bytes Б"
            }
        }
    }
}
