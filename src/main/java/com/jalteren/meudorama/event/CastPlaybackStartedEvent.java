package com.jalteren.meudorama.event;

/**
 * Evento to notificar que a reprodução no Cast iniciou.
 */
public class CastPlaybackStartedEvent {
}
