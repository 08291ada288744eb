package com.zenravio.shenjiangqh;

/**
 * Adds nothing; every behavior comes from com.zenravio.shenjiang.Application.
 */
public class Application extends com.zenravio.shenjiang.Application {
	
}
