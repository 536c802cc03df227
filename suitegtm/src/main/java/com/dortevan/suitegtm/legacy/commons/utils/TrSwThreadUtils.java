package com.dortevan.suitegtm.legacy.commons.utils;

/**
 * Utilitários sobre a pilha de chamadas da thread corrente.
 */
public final class TrSwThreadUtils {

	private TrSwThreadUtils() {}

	/**
	 * Verifica se a chamada mais próxima, fora da classe que pergunta e das suas
	 * superclasses, veio da classe informada. Uma ação encadeada por outra ação
	 * tem essa outra como chamadora, e não as que estão mais abaixo na pilha.
	 *
	 * @param clazz classe chamadora esperada
	 * @return true se a chamadora mais próxima for a classe informada
	 */
	public static boolean wasCalledBy(Class<?> clazz) {
		final StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		// [0] getStackTrace, [1] wasCalledBy, [2] a classe que pergunta
		final Class<?> caller = classOf(stack[2].getClassName());
		for (int i = 3; i < stack.length; i++) {
			final Class<?> frame = classOf(stack[i].getClassName());
			if (frame != null && caller != null && frame.isAssignableFrom(caller)) {
				continue;
			}
			return clazz.getName().equals(stack[i].getClassName());
		}
		return false;
	}

	private static Class<?> classOf(String className) {
		try {
			return Class.forName(className, false, TrSwThreadUtils.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			return null;
		}
	}
}
