/*
 * Declares an empty final class with no fields or methods of its own.
 */
package org.pytorch.executorch.extension.llm;

/**
 * Being final, it cannot be subclassed; only the implicit public constructor exists.
 */
public final class LlmModuleBackport {}
