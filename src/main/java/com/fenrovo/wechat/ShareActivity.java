/*
 * Declares a class with no fields, methods or supertype other than Object.
 */
package com.fenrovo.wechat;

public class ShareActivity 
{
}
