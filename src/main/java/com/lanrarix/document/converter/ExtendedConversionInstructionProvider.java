package com.lanrarix.document.converter;

/**
 * Supplies the conversion instruction that templates stored through it are processed with.
 */
public interface ExtendedConversionInstructionProvider {

    ConversionInstruction getConversionInstruction();
}
