/*
 * Two Compose screens, a sign-in form and a conversation view, both built from the shared colours,
 * the wordmark and the square button defined here. Each screen keeps only its own input text and
 * toggles in remembered local state. Everything else is read from, and every action is sent to,
 * the CopiModel passed in. Changes to the model's properties such as busy, lines, listening or
 * accountMessage recompose the screens.
 */
package com.syvario.copi

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Ink, Paper, Dim and Red are internal so other files in the module can use them; Green is private
 * and is used only as the talk box background while listening.
 */
internal val Ink = Color(0xFF0A0A0A)
internal val Paper = Color(0xFFFFFFFF)
internal val Dim = Color(0xFFB8B8B8)
private val Green = Color(0xFF39FF14)
internal val Red = Color(0xFFFF6B6B)

/** The wordmark, with an optional subtitle under it. */
@Composable
private fun Title(subtitle: String? = null) {
    // A null subtitle leaves out the second line, but an empty string still draws an empty Text
    // under the wordmark.
    Column {
        Text("co\u03c0", color = Paper, fontWeight = FontWeight.Black, fontSize = 34.sp)
        if (subtitle != null) Text(subtitle, color = Dim, fontSize = 14.sp)
    }
}

/** A plain square button; inverted draws dark text on white. */
@Composable
private fun SquareButton(
    label: String,
    modifier: Modifier = Modifier,
    inverted: Boolean = true,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // The two colours swap roles: inverted gives a Paper background with Ink text, otherwise Ink
    // with Paper text. The border is always Paper, so a non-inverted button stays visible on the
    // dark screen.
    val bg = if (inverted) Paper else Ink
    val fg = if (inverted) Ink else Paper
    // When disabled, only the background fades to 40% alpha and clicks are ignored; the text keeps
    // its colour. Padding comes after clickable, so the padded area is part of the touch target,
    // which is at least 48dp high.
    Box(
        modifier
            .heightIn(min = 48.dp)
            .background(if (enabled) bg else bg.copy(alpha = 0.4f), shape = RectangleShape)
            .border(1.dp, Paper, RectangleShape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(label, color = fg, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun SignIn(model: CopiModel) {
    // The form fields use remember, not rememberSaveable, so they survive recomposition but are
    // lost if the activity is recreated.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // This flag switches the heading, the primary action and the second button's label, and it
    // hides the forgot-password link while creating an account.
    var creating by remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Title(stringResource(R.string.intro))
        Text(
            stringResource(if (creating) R.string.create_title else R.string.sign_in_title),
            color = Paper, fontSize = 20.sp, fontWeight = FontWeight.Bold,
        )

        OutlinedTextField(
            value = email, onValueChange = { email = it },
            modifier = Modifier.fillMaxWidth().testTag("email"),
            label = { Text("Email") }, singleLine = true,
            shape = RectangleShape,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
        )
        OutlinedTextField(
            value = password, onValueChange = { password = it },
            modifier = Modifier.fillMaxWidth().testTag("password"),
            label = { Text("Password") }, singleLine = true,
            shape = RectangleShape,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The primary button is disabled while the model is busy. It passes the email and
            // password exactly as typed, with no checks on this side.
            SquareButton(
                stringResource(if (creating) R.string.create_account else R.string.sign_in),
                enabled = !model.busy,
                onClick = { if (creating) model.signUp(email, password) else model.signIn(email, password) },
            )
            // Switching mode also clears model.accountMessage, so a message left from the other
            // mode does not stay on screen.
            SquareButton(
                stringResource(if (creating) R.string.have_account else R.string.new_account),
                inverted = false,
            ) { creating = !creating; model.accountMessage = null }
        }
        if (!creating) {
            // The reset link sends whatever is currently in the email field, which may be empty,
            // and it stays clickable while the model is busy.
            Text(
                stringResource(R.string.forgot),
                Modifier.clickable { model.resetPassword(email) }.padding(vertical = 8.dp),
                color = Dim,
            )
        }

        if (model.busy) LinearProgressIndicator(Modifier.fillMaxWidth(), color = Paper, trackColor = Dim.copy(alpha = 0.3f))
        // The message is shown only while the model holds a non-null value; the element is tagged
        // for UI tests.
        model.accountMessage?.let {
            Text(it, color = Paper, modifier = Modifier.testTag("account-message"))
        }

        Text(stringResource(R.string.account_note), color = Dim, fontSize = 13.sp)

        // Organising is open without an account.
        SquareButton(
            stringResource(R.string.organise_signed_out),
            inverted = false,
            onClick = { model.organising = true },
        )
    }
}

@Composable
fun Talk(model: CopiModel, micAllowed: () -> Boolean) {
    // The typed text and the open or closed state of the settings panel are local to this screen
    // and are not kept in the model.
    var typed by remember { mutableStateOf("") }
    var settings by remember { mutableStateOf(false) }
    val list = rememberLazyListState()
    // The effect is keyed on the line count, so it runs again only when lines are added or
    // removed. For example, 5 lines scroll to index 4. The isNotEmpty check avoids index -1 after
    // the list is cleared.
    LaunchedEffect(model.lines.size) { if (model.lines.isNotEmpty()) list.animateScrollToItem(model.lines.size - 1) }

    Column(
        Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // Null parts are dropped before joining. With both email and token count null the
            // subtitle is an empty string, so Title still draws an empty line. With only one part
            // present, no separator appears.
            Title(listOfNotNull(
                model.email,
                model.tokensLeft?.let { stringResource(R.string.tokens_left, it) },
            ).joinToString(" \u00b7 "))
            // The weighted spacer takes the free width, so the two buttons sit at the right edge.
            Spacer(Modifier.weight(1f))
            SquareButton(stringResource(R.string.organise), inverted = false) { model.organising = true }
            // The settings button is drawn inverted while the panel is open, so it also shows the
            // panel's state.
            SquareButton(stringResource(R.string.settings), inverted = settings) { settings = !settings }
        }
        if (settings) {
            Text(stringResource(R.string.language), color = Dim)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(0.dp)) {
                // Each LANGUAGES entry is destructured into code and name, and the label is the
                // name's first two letters uppercased, e.g. "English" gives "EN". The button for
                // the current language is drawn inverted.
                CopiModel.LANGUAGES.forEach { (code, name) ->
                    SquareButton(name.take(2).uppercase(), inverted = model.language == code) {
                        model.pickLanguage(code)
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                SquareButton(
                    stringResource(if (model.speakAnswers) R.string.speak_on else R.string.speak_off),
                    inverted = model.speakAnswers,
                ) { model.toggleSpeak() }
                SquareButton(stringResource(R.string.sign_out), inverted = false) { model.signOut() }
            }
        }

        LazyColumn(
            Modifier.weight(1f).fillMaxWidth().testTag("conversation"),
            state = list, verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The placeholder row shows only when there are no lines; the busy indicator below can
            // still appear after it.
            if (model.lines.isEmpty()) item { Text(stringResource(R.string.hint), color = Dim) }
            items(model.lines) { line ->
                val right = Arrangement.spacedBy(0.dp, Alignment.End)
                // Your lines and answers both align to the end, and only errors sit at the start.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = when (line.role) {
                    Role.You -> right
                    Role.Answer -> right
                    Role.Error -> Arrangement.Start
                }) {
                    Text(
                        line.text,
                        modifier = Modifier
                            .semantics(mergeDescendants = true) {
                                // Each bubble is merged into one accessibility node whose
                                // description names its role. Answers are described as something
                                // to hear, matching their click action.
                                contentDescription = when (line.role) {
                                    Role.You -> "You: ${line.text}"
                                    Role.Error -> "Error: ${line.text}"
                                    Role.Answer -> "Hear ${line.text}"
                                }
                            }
                            .then(
                                if (line.role == Role.Answer && !model.busy)
                                    Modifier.clickable { model.hear(line) }
                                else Modifier
                            )
                            .background(
                                when (line.role) {
                                    Role.You -> Paper.copy(alpha = 0.12f)
                                    Role.Answer -> Paper
                                    Role.Error -> Red.copy(alpha = 0.25f)
                                },
                                RectangleShape,
                            )
                            .padding(horizontal = 13.dp, vertical = 9.dp),
                        color = if (line.role == Role.Answer) Ink else Paper,
                    )
                }
            }
            // The thinking row is not part of model.lines, so the auto-scroll above does not count
            // it.
            if (model.busy) item { Text("thinking\u2026", color = Dim, fontSize = 13.sp) }
        }

        // Type...
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = typed, onValueChange = { typed = it },
                modifier = Modifier.weight(1f).testTag("typed"),
                placeholder = { Text(stringResource(R.string.type_here)) }, singleLine = true,
                shape = RectangleShape,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
            )
            // Send needs non-blank text and an idle model. The field is cleared right after the
            // text is passed to ask.
            SquareButton(stringResource(R.string.send), enabled = typed.isNotBlank() && !model.busy) {
                model.ask(typed); typed = ""
            }
        }

        // ...or talk. While listening, the button shows what has been heard so far.
        val label = when {
            // Listening takes priority: it shows the partial text heard so far, or the listening
            // string while that text is empty. Speaking comes next, and the hold prompt is shown
            // otherwise.
            model.listening -> model.heard.ifEmpty { stringResource(R.string.listening) }
            model.speaking -> stringResource(R.string.speaking)
            else -> stringResource(R.string.hold_to_talk)
        }
        // The accessibility description stays this fixed string while the visible label changes.
        // It is read here because stringResource cannot be called inside the non-composable
        // semantics block.
        val holdToTalk = stringResource(R.string.hold_to_talk)
        Box(
            Modifier.fillMaxWidth().height(96.dp)
                .background(if (model.listening) Green else Paper, RectangleShape)
                .semantics { contentDescription = holdToTalk }
                .testTag("talk")
                .pointerInput(Unit) {
                    // onPress fires as the finger goes down, not on release. micAllowed is checked
                    // only before starting; stopping never asks for it.
                    detectTapGestures(onPress = {
                        // Pressing starts listening, and lifting the finger stops it.
                        if (micAllowed()) { model.pressTalk(); tryAwaitRelease(); model.releaseTalk() }
                    })
                }
                .padding(horizontal = 20.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // maxLines keeps a long partial transcript from growing past two lines in the fixed
            // 96dp box.
            Text(label, color = Ink, fontSize = 22.sp, fontWeight = FontWeight.Black, maxLines = 2)
        }
    }
}

/**
 * The start: shows Organise while the model is organising, Talk when signed in (or previewing),
 * else SignIn, and joins what the model and the screens leave to the host: pages, permissions,
 * the folder picker and the media write request.
 */
class MainActivity : ComponentActivity() {
    private val model: CopiModel by viewModels()
    private val mic = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}
    private val media = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        model.organise.scan(granted.values.any { it })
    }
    private val folder = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { tree ->
        tree?.let(model.organise::addFolder)
    }
    private var afterWrite: () -> Unit = {}
    private val write = registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) {
        if (it.resultCode == RESULT_OK) afterWrite()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        model.previewTalk = BuildConfigFlags.debuggable(this)
        model.openPage = { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
        val actions = OrganiseActions(
            scan = { media.launch(mediaPermissions) },
            addFolder = { folder.launch(null) },
            applyPlan = { withWrite(model.organise.mediaUrisForPlan(), model.organise::applyPlan) },
            undo = { withWrite(model.organise.mediaUrisForUndo(), model.organise::undo) },
            back = { model.organising = false },
        )
        setContent {
            when {
                model.organising -> OrganiseScreen(model.organise, actions)
                model.signedIn || model.previewTalk -> Talk(model, ::micAllowed)
                else -> SignIn(model)
            }
        }
    }

    private fun micAllowed(): Boolean {
        val allowed = checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        if (!allowed) mic.launch(Manifest.permission.RECORD_AUDIO)
        return allowed
    }

    /** Media files move only after the person allows the write; documents need no request. */
    private fun withWrite(uris: List<Uri>, then: () -> Unit) {
        if (uris.isEmpty() || Build.VERSION.SDK_INT < 30) return then()
        afterWrite = then
        write.launch(IntentSenderRequest.Builder(MediaStore.createWriteRequest(contentResolver, uris).intentSender).build())
    }

    private val mediaPermissions = if (Build.VERSION.SDK_INT >= 33) arrayOf(
        Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES,
    ) else arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
}
