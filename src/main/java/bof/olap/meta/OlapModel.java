package bof.olap.meta;

/**
 * Olap模型对象定义
 */
public class OlapModel {
}
