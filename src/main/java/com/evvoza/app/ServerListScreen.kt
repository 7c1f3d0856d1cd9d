/*
 * The main screen: the status of the connected server with its sloth, the saved servers with
 * Connect (or Disconnect), Edit and Remove, and the form that adds or edits one. Every change to
 * the list is saved through ServerStore at once.
 */
package com.evvoza.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

@Composable
fun ServerListScreen(
    store: ServerStore,
    onConnect: (Server) -> Unit,
    onDisconnect: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    var servers by remember { mutableStateOf(store.load()) }
    // -2: no form; -1: adding; otherwise the index of the server being edited.
    var editing by rememberSaveable { mutableStateOf(-2) }
    val state by RelayStatus.state.collectAsState()

    fun save(list: List<Server>) {
        servers = list
        store.save(list)
    }

    SlothScreen {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
            TextButton(onClick = onOpenSettings) { Text(stringResource(R.string.settings)) }
        }
        StatusCard(state)

        if (servers.isEmpty() && editing == -2) Text(stringResource(R.string.no_servers), color = Palette.TextDim)
        servers.forEachIndexed { index, server ->
            SlothCard {
                Text(server.label, style = MaterialTheme.typography.titleMedium)
                Text(server.address, color = Palette.TextDim)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (state.server == server) {
                        Button(onClick = onDisconnect) { Text(stringResource(R.string.disconnect)) }
                    } else {
                        Button(onClick = { onConnect(server) }) { Text(stringResource(R.string.connect)) }
                    }
                    OutlinedButton(onClick = { editing = index }) { Text(stringResource(R.string.edit)) }
                    OutlinedButton(onClick = { save(servers.filterIndexed { i, _ -> i != index }); editing = -2 }) { Text(stringResource(R.string.remove)) }
                }
            }
        }

        if (editing == -2) {
            Button(onClick = { editing = -1 }, modifier = Modifier.padding(top = 8.dp)) {
                Text(stringResource(R.string.add_server))
            }
        } else {
            key(editing) {
                ServerForm(
                    initial = servers.getOrNull(editing),
                    onSave = { server ->
                        save(if (editing >= 0) servers.mapIndexed { i, s -> if (i == editing) server else s } else servers + server)
                        editing = -2
                    },
                    onCancel = { editing = -2 },
                )
            }
        }
    }
}

@Composable
private fun StatusCard(state: RelayState) {
    val mood = when {
        state.server == null -> Mood.Sleeping
        state.error != null || state.lanError != null -> Mood.Confused
        state.serverInfo != null -> Mood.ThumbsUp
        else -> Mood.Confused
    }
    SlothCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Image(
                painterResource(mood.drawable),
                contentDescription = stringResource(
                    when (mood) {
                        Mood.Sleeping -> R.string.sloth_sleeping
                        Mood.ThumbsUp -> R.string.sloth_thumbs_up
                        Mood.Confused -> R.string.sloth_confused
                    },
                ),
                modifier = Modifier.size(72.dp),
            )
            Column(Modifier.padding(start = 12.dp)) {
                val server = state.server
                if (server == null) {
                    Text(stringResource(R.string.not_connected))
                } else {
                    Text(stringResource(R.string.connected_to, server.label), style = MaterialTheme.typography.titleMedium)
                    Text(state.serverInfo ?: stringResource(R.string.server_not_answering), color = Palette.TextDim)
                }
            }
        }
        if (state.server != null) {
            Text(stringResource(R.string.counts, state.pings, state.consoles, state.joins))
            state.phoneAddress?.let { Text(stringResource(R.string.phone_address, it), color = Palette.TextDim) }
            if (!state.lan) Text(stringResource(R.string.lan_off), color = Palette.TextDim)
            state.activity?.let { Text(it) }
            state.xbox?.let { xbox ->
                Text(stringResource(R.string.xbox_line, xbox.message, xbox.friendsAdded, xbox.joins), color = if (xbox.needsAttention) Palette.Problem else Palette.Text)
                xbox.activity?.let { Text(it, color = Palette.TextDim) }
            }
            ProblemText(state.lanError)
            ProblemText(state.error)
        }
    }
}

@Composable
private fun ServerForm(initial: Server?, onSave: (Server) -> Unit, onCancel: () -> Unit) {
    var name by rememberSaveable { mutableStateOf(initial?.name.orEmpty()) }
    var host by rememberSaveable { mutableStateOf(initial?.host.orEmpty()) }
    var port by rememberSaveable { mutableStateOf((initial?.port ?: Relay.LAN_PORT).toString()) }
    var problem by rememberSaveable { mutableStateOf<Int?>(null) }
    SlothCard {
        OutlinedTextField(name, { name = it }, label = { Text(stringResource(R.string.name)) }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(host, { host = it }, label = { Text(stringResource(R.string.host)) }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(
            port, { port = it },
            label = { Text(stringResource(R.string.port)) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.fillMaxWidth(),
        )
        ProblemText(problem?.let { stringResource(it) })
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(top = 8.dp)) {
            Button(onClick = {
                val number = port.trim().toIntOrNull()
                problem = when {
                    host.isBlank() -> R.string.host_missing
                    number == null || number !in 1..65535 -> R.string.port_invalid
                    else -> null
                }
                if (problem == null) onSave(Server(name.trim(), host.trim(), number!!))
            }) { Text(stringResource(R.string.save)) }
            OutlinedButton(onClick = onCancel) { Text(stringResource(R.string.cancel)) }
        }
    }
}
