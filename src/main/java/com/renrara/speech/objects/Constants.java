/*
 * Empty class that declares no fields or methods.
 */
package com.renrara.speech.objects;

public class Constants {
}
