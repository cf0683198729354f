package com.jalteren.meudorama.event;

/**
 * Evento disparado quando uma sessão do Google Cast é iniciada
 */
public class CastSessionStartedEvent {
    // Evento vazio, usado apenas para notificação
}
