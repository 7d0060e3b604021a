// Stands in for the macOS Java runtime's application API (com.apple.eawt), which cannot be had here.
package com.apple.eawt;

public class QuitResponse {
}
