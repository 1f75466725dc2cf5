// Stand-in for Brigadier's Suggestions: the completions offered at one place in a line.
package com.mojang.brigadier.suggestion;

import java.util.List;

public record Suggestions(List<Suggestion> list) {
}
