package bof.olap.meta;

/**
 * 成员属性对象定义
 */
public class Property {
}
