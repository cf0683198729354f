package com.jalteren.meudorama.services;

/**
 * One price entry handed to CallBackPrice.onPrice.
 */
public class Billing {
}
