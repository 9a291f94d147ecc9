package dev.melvito.player

import androidx.compose.runtime.Composable

/** Sample panel for the playback model; currently renders nothing. */
@Composable
fun SamplePanel(model: PlaybackModel) {}
